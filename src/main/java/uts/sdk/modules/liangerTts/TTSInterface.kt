/*
 * Declares the text-to-speech operations that TTS implements. Each reports a Result, except close,
 * which returns nothing.
 */
package uts.sdk.modules.liangerTts

interface TTSInterface {
	fun isSuccess(): Result

	fun speak(str: String): Result

	fun speakWithCallback(str: String, callback: () -> Unit): Result

	fun stop(): Result

	fun close()
	
	fun getDefaultEngine(): Result

	fun getDefaultVoice(): Result

	fun getVoices(): Result
	
	fun getVoice(): Result

	fun isSpeaking(): Result

	fun setSpeechRate(speechRate: Number): Result

	fun setVoice(voiceName: String): Result
}
