/*
 * Forwards each synthesis result to the options' complete callback and sends "no data" for a null
 * result. Nothing happens if complete is unset.
 */
package uts.sdk.modules.zxAsrRecognize

import com.xt.ddttssdk.api.TtsCallback

open class UTSTTSResultCallback(option: TTSOptions) : TtsCallback {
    override fun callback(result: String?) {
        val msg = result ?: "no data"
        op.complete?.invoke(msg)
    }
    lateinit var op: TTSOptions
    init {
        this.op = option
    }
}
