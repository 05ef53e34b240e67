/*
 * Builds Result values: code 0 means success and 1 means failure. resultSuccess and resultFail
 * replace an empty message with "success" or "fail". The Default variants keep an empty message,
 * and only resultSuccess carries data.
 */
package uts.sdk.modules.liangerTts

internal fun resultSuccess(reassignedMsg : String = "success", data : Any) : Result {
	return Result(
		code = 0,
		msg = if (reassignedMsg == "") "success" else reassignedMsg,
		data = data
	)
}
internal fun resultSuccessDefault() : Result {
	return Result(
		code = 0,
		msg = "",
		data = null
	)
}
internal fun resultFail(reassignedMsg : String = "fail") : Result {
	return Result(
		code = 1,
		msg = if (reassignedMsg == "") "fail" else reassignedMsg,
		data = null
	)
}
internal fun resultFailDefault() : Result {
	return Result(
		code = 1,
		msg = "",
		data = null
	)
}
