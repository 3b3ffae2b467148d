/*
 * Code 1001 error result that fileSelect passes to fail and complete from its second permission
 * callback.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSJSONObject

class FileSelectNoPermissionRetry : UTSJSONObject() {
	var code: String = "1001"
	var errMsg: String = "fileselect:fail"
	var detail: String = "未授权文件读取权限"
}
