/*
 * Passes each non-null recognition result to setRecognizeResult and ignores null results.
 */
package uts.sdk.modules.zxAsrRecognize

import com.xt.asr.sdk.api.ASRCallback

open class UTSASRNoUIResultCallback : ASRCallback {
    override fun callback(result : String?) {
	    if (result != null) {
	    	setRecognizeResult(result)
	    }
    }
}
