/*
 * Speech synthesis options holding only an optional complete callback.
 */
package uts.sdk.modules.zxAsrRecognize

import io.dcloud.uts.UTSObject

open class TTSOptions(
	var complete: ((res: Any) -> Unit)? = null
) : UTSObject(){
}
