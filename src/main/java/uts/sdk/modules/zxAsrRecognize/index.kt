/*
 * These top-level functions are what the uni-app page calls. ASR calls go to one shared ASRSdk and
 * TTS calls to one shared TtsSDK. Calls that need an activity read it from
 * UTSAndroid.getUniActivity each time, so the host must set it before calling them. The ByJs
 * variants wrap the page's JSON options into the typed option classes and forward to the typed
 * functions. recognizeResult is a plain string slot that the page writes and reads back; the SDK
 * calls here never touch it.
 */
package uts.sdk.modules.zxAsrRecognize

import com.xt.asr.sdk.api.ASRSdk
import com.xt.ddttssdk.api.TtsSDK

import io.dcloud.uts.UTSAndroid

/**
 * Functions the uni-app page calls; each hands on to ASRSdk or TtsSDK with the page's activity.
 */
val asrSdk = ASRSdk()
val ttsSdk = TtsSDK()
/**
 * The slot holds only the latest value given to setRecognizeResult and is not synchronised.
 */
private var recognizeResult: String = ""

fun checkDownloadAndLoadModels(): Boolean {
	return asrSdk.checkDownloadAndLoadModels(UTSAndroid.getUniActivity(), true)
}

fun startASRWithUI(options: ASROptions): Boolean {
	return asrSdk.startASRWithUI(UTSAndroid.getUniActivity(), options.params, UTSASRResultCallback(options))
}

fun startASRWithUIByJs(options: ASROptionsJSONObject): Boolean {
	// complete is optional on the JSON side; when it is null, the result is dropped.
	return startASRWithUI(ASROptions(params = options.params, complete = fun(res: Any) {
		options.complete?.invoke(res)
	}))
}

fun startASRWithoutUI(params: String): Boolean {
	return asrSdk.startASRWithoutUI(UTSAndroid.getUniActivity(), params, UTSASRNoUIResultCallback())
}

fun startASR(): Boolean {
	return asrSdk.startASR()
}

fun stopASR() {
	asrSdk.stopASR()
}

fun stopASRWithoutUI() {
	asrSdk.stopASRWithoutUI(UTSAndroid.getUniActivity())
}

fun setRecognizeResult(result: String) {
	recognizeResult = result
}

fun getRecognizeResult(): String {
	return recognizeResult
}

fun checkAndDownloadModel(): Boolean {
	return ttsSdk.checkAndDownloadModel(UTSAndroid.getUniActivity(), true)
}

fun startConvert(text: String, id: Number, speed: Number, options: TTSOptions) {
	// Number is narrowed at this point. toInt truncates, so an id of 2.7 becomes 2, while speed
	// stays fractional as a Double.
	ttsSdk.startConvert(text, id.toInt(), speed.toDouble(), UTSTTSResultCallback(options))
}

fun startConvertByJs(text: String, id: Number, speed: Number, options: TTSOptionsJSONObject) {
	startConvert(text, id, speed, TTSOptions(complete = fun(res: Any) {
		options.complete?.invoke(res)
	}))
}

fun stopConvert() {
	ttsSdk.stopConvert()
}
