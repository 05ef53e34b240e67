/*
 * Forwards each recognition result to the options' complete callback and sends "no data" when the
 * result is null.
 */
package uts.sdk.modules.zxAsrRecognize

import com.xt.asr.sdk.api.ASRCallback

open class UTSASRResultCallback(option : ASROptions) : ASRCallback {
	lateinit var op : ASROptions
	init {
		this.op = option
	}
    override fun callback(result : String?) {
		val msg = result ?: "no data"
		op.complete?.invoke(msg)
    }
}
