/*
 * Options for recognition: a required params string and an optional complete callback.
 */
package uts.sdk.modules.zxAsrRecognize

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ASROptions(
	@JsonNotNull
    var params: String,
	var complete: ((res: Any) -> Unit)? = null
) : UTSObject(){
}
