/*
 * Code 1002 result fileSelect reports when no stored "openWithFile" result exists.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSJSONObject

class FileSelectNotFound : UTSJSONObject() {
	var code: String = "1002"
	var errMsg: String = "fileselect:fail"
	var detail: String = "文件不存在"
}
