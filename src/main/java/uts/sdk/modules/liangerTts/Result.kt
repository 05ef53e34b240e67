package uts.sdk.modules.liangerTts

import io.dcloud.uts.UTSObject

/**
 * Answer of every TTS call: code 0 on success, 1 on failure, with a message and optional data.
 */
open class Result(
	var code: Number,
	var msg: String,
	var data: Any?
) : UTSObject() {
}
