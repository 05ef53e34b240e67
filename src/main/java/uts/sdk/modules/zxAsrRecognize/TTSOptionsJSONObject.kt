/*
 * JSON-object form of the synthesis options, holding only the complete callback.
 */
package uts.sdk.modules.zxAsrRecognize

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class TTSOptionsJSONObject : UTSJSONObject(){
	/**
	 * 语音合成结果回调
	 */
	var complete: UTSCallback? = null
}
