/*
 * Wraps the Android TextToSpeech engine behind TTSInterface and reports each outcome as a Result
 * from the resultSuccess/resultFail helpers. The constructor starts the engine with this object as
 * its init listener. onInit later sets isInitialized, which speak and speakWithCallback check
 * before they speak. speakWithCallback registers its callback on the shared progress listener
 * under a new utterance id, so only that utterance's end fires it; stop and close drop any pending
 * callback. getVoices fills voiceMap, and setVoice looks names up there, so getVoices must run
 * before setVoice can find a voice.
 */
package uts.sdk.modules.liangerTts

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.toString

open class TTS : TextToSpeech.OnInitListener, TTSInterface {
	private var textToSpeech : TextToSpeech
	private var progressListener : MyUtteranceProgressListener
	/**
	 * Stays false until onInit sees a successful start and language. Both speak methods refuse to
	 * run while it is false.
	 */
	private var isInitialized: Boolean = false
	/**
	 * Filled only by getVoices and never cleared, so setVoice can resolve only names cached by an
	 * earlier getVoices call.
	 */
	private var voiceMap : Map<String, Voice> = Map<String, Voice>()
	/**
	 * Insertion-ordered voice names returned as data by getVoices. Names build up across calls and
	 * are never removed.
	 */
	private var voiceNameSet : LinkedHashSet<String> = LinkedHashSet<String>()

	init {
		// The engine starts asynchronously and onInit runs later, so right after construction
		// isInitialized is still false and speaking fails.
		this.textToSpeech = TextToSpeech(UTSAndroid.getAppContext(), this)
		this.progressListener = MyUtteranceProgressListener()
		this.textToSpeech.setOnUtteranceProgressListener(this.progressListener)
	}
	
	override fun isSuccess(): Result {
		if (this.isInitialized) {
			return resultSuccessDefault()
		} else {
			return resultFail("init fail,check your android has a tts service")
		}
	}
	/**
	 * Ready if the engine started and has the default voice's language; a country or variant
	 * match counts too, only missing data or an unsupported language is a failure.
	 */
	override fun onInit(status: Int) {
		if (status === TextToSpeech.SUCCESS) {
			val locale = this.textToSpeech.getDefaultVoice()?.getLocale()
			val result = this.textToSpeech.setLanguage(locale);
			// The failure codes LANG_MISSING_DATA (-1) and LANG_NOT_SUPPORTED (-2) fall below
			// LANG_AVAILABLE (0). The available, country and variant codes (0, 1, 2) pass.
			if (result < TextToSpeech.LANG_AVAILABLE) {
				this.isInitialized = false;
				console.error("init fail,fail code:$status")
			} else {
				console.info("init success")
				this.isInitialized = true;
			}
		} else {
			this.isInitialized = false;
			console.error("init fail,fail code:$status")
		}
	}

	override fun speakWithCallback(str: String, callback: () -> Unit): Result {
		if (!this.isInitialized) {
			return resultFail("init fail,check your android has a tts service")
		}
		try {
			// The id is "tts_" followed by the current time in milliseconds, written in base 10.
			val utteranceId = "tts_" + Date.now().toString(10)
			// Set before speak, so an utterance that ends at once still finds its callback. This
			// replaces any callback still pending from an earlier call.
			this.progressListener.setCallback(callback, utteranceId)
			val params = Bundle()
			val result = this.textToSpeech.speak(
				str,
				TextToSpeech.QUEUE_FLUSH,
				params,
				utteranceId
			)
			// If the enqueue fails, the callback stays registered until the next
			// speakWithCallback, stop or close.
			if (result != TextToSpeech.SUCCESS) {
				return resultFailDefault()
			} else {
				return resultSuccessDefault()
			}
		} catch (e : Exception) {
			// Reports the exception's own message when it has one; otherwise it reports the fixed
			// text "speak failed".
			e.message?.let {
				console.error("speakWithCallback error: $it")
				return resultFail(it)
			} ?: run {
				console.error("speakWithCallback error: unknown")
				return resultFail("speak failed")
			}
		}
	}

	override fun speak(str: String): Result {
		if (this.isInitialized) {
			// Sent with no params and no utterance id. QUEUE_FLUSH cuts off whatever is speaking,
			// including an utterance started by speakWithCallback.
			val result = this.textToSpeech.speak(str, TextToSpeech.QUEUE_FLUSH, null, null)
			if (result != TextToSpeech.SUCCESS) {
				return resultFailDefault()
			} else {
				return resultSuccessDefault()
			}
		} else {
			return resultFail("init fail,check your android has a tts service")
		}
		
	}

	override fun stop(): Result {
		// Runs whether or not the engine is initialized. The callback is dropped even when stop
		// reports failure.
		val result = this.textToSpeech.stop()
		this.progressListener.clearCallback()
		if (result != TextToSpeech.SUCCESS) {
			return resultFailDefault()
		}
		return resultSuccessDefault()
	}
	
	override fun close() {
		this.progressListener.clearCallback()
		// After shutdown this engine cannot speak again, so using the module again needs a new TTS
		// instance.
		this.textToSpeech.shutdown()
	}

	override fun getDefaultEngine(): Result {
		return resultSuccess(
			data = this.textToSpeech.getDefaultEngine()
		)
	}

	override fun getDefaultVoice(): Result {
		return resultSuccess(
			data = this.textToSpeech.getDefaultVoice()
		)
	}

	override fun getVoices(): Result {
		val voices = this.textToSpeech.getVoices()
		for (voice in voices) {
			this.voiceMap.set(voice.getName(), voice)
			this.voiceNameSet.add(voice.getName())
		}
		return resultSuccess(
			data = this.voiceNameSet
		)
	}
	
	/**
	 * Unlike the other getters, puts the current voice's name in the message and an empty object
	 * in data.
	 */
	override fun getVoice(): Result {
		val voice = this.textToSpeech.getVoice()
		return resultSuccess(
			reassignedMsg = voice.getName(),
			data = _uO()
		)
	}

	override fun isSpeaking(): Result {
		return resultSuccess(
			data = this.textToSpeech.isSpeaking()
		)
	}

	override fun setSpeechRate(speechRate: Number): Result {
		// A rate of 1.0 is normal speed; for example, 2 doubles the speed and 0.5 halves it.
		val rate: Float = speechRate.toFloat()
		val result = this.textToSpeech.setSpeechRate(rate)
		if (result !== TextToSpeech.SUCCESS) {
			return resultFailDefault()
		} else {
			return resultSuccessDefault()
		}
	}

	override fun setVoice(voiceName: String): Result {
		// Only names cached by an earlier getVoices call are found here, even if the engine offers
		// the voice.
		if (this.voiceMap.has(voiceName)) {
			val result = this.textToSpeech.setVoice(this.voiceMap.get(voiceName))
			if (result != TextToSpeech.SUCCESS) {
				return resultFailDefault()
			}
			return resultSuccessDefault()
		}
		return resultFail("not found a voice named$voiceName")
	}
}
