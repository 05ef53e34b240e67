package uts.sdk.modules.liangerTts

import android.speech.tts.UtteranceProgressListener

import io.dcloud.uts.console

/**
 * Holds at most one completion callback, fired once on done or error of its own utterance.
 */
open class MyUtteranceProgressListener : UtteranceProgressListener() {
	private var callback: (() -> Unit)? = null
	@Volatile private var utteranceId: String? = null

	/** The id is set first, so an earlier utterance ending meanwhile cannot fire the new callback. */
	open fun setCallback(cb: () -> Unit, utteranceId: String) {
		this.utteranceId = utteranceId
		this.callback = cb
	}

	open fun clearCallback() {
		this.callback = null
	}

	override fun onStart(utteranceId: String) {
		console.log("TTS onStart: $utteranceId")
	}

	/**
	 * The callback is cleared after firing, so a later utterance without a new callback triggers
	 * nothing.
	 */
	override fun onDone(utteranceId: String) {
		console.log("TTS onDone: $utteranceId")
		if (utteranceId != this.utteranceId) return
		this.callback?.invoke()
		this.callback = null
	}

	/**
	 * Errors also fire the callback, so waiters are released whether speech finished or failed.
	 */
	override fun onError(utteranceId: String) {
		console.error("TTS onError: $utteranceId")
		if (utteranceId != this.utteranceId) return
		this.callback?.invoke()
		this.callback = null
	}
}
