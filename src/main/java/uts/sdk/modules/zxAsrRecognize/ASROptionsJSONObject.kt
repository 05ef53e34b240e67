/*
 * JSON-object form of the recognition options, holding params and an optional complete callback.
 */
package uts.sdk.modules.zxAsrRecognize

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ASROptionsJSONObject : UTSJSONObject(){
	/**
	 * 识别类型
	 *
	 */
	lateinit var params: String

	/**
	 * 语音识别结果回调
	 */
	var complete: UTSCallback? = null
}
