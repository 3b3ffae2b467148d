/*
 * Error result (code 1001) for a denied file-read permission request.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSJSONObject

class FileSelectNoPermission : UTSJSONObject() {
	var code: String = "1001"
	var errMsg: String = "fileselect:fail"
	var detail: String = "未授权文件读取权限"
}
