// Stand-in for the uni-app UTS runtime (io.dcloud.uts) that hosts the plug-in modules: only the
// members the modules call. The host (uni-app, or a test or the example) sets the app context and
// the activity on UTSAndroid.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.util.Log

object console {
    fun log(vararg args: Any?) { Log.d("console", args.joinToString(" ")) }
    fun info(vararg args: Any?) { Log.i("console", args.joinToString(" ")) }
    fun error(vararg args: Any?) { Log.e("console", args.joinToString(" ")) }
}

open class Date {
    companion object {
        fun now(): Number = System.currentTimeMillis()
    }
}

/**
 * Any fraction is dropped, unlike JavaScript, where (2.5).toString(2) gives "10.1".
 */
fun Number.toString(radix: Int): String = java.lang.Long.toString(this.toLong(), radix)

open class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()
    fun set(key: K, value: V): Map<K, V> { entries[key] = value; return this }
    fun get(key: K): V? = entries[key]
    fun has(key: K): Boolean = entries.containsKey(key)
}

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject() {
    val values = LinkedHashMap<String, Any?>()
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val obj = UTSJSONObject()
    obj.values.putAll(pairs)
    return obj
}

abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null
    fun setAppContext(context: Context?) { appContext = context }
    fun setUniActivity(activity: Activity?) { uniActivity = activity }
    fun getAppContext(): Context? = appContext
    fun getUniActivity(): Activity? = uniActivity
}
