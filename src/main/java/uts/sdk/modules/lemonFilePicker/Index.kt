/*
 * Lets a uni app pick a file on Android and reports the outcome through optional success, fail and
 * complete callbacks, calling complete after success or fail on every path that reports.
 * fileSelectByJs adapts JS-side options and calls fileSelect. fileSelect either opens the system
 * permission screen or requests read-storage permission and then branches on action:
 * "openWithFile" replays a result from the "lemonjkReceive" preferences, "fk" launches
 * FileActivity, and anything else runs fileSelectStart. fileSelectStart launches a GET_CONTENT
 * picker and resolves the returned URI through getRealPathFromURI, which copies content URIs into
 * the external cache via saveFileFromUri. transUriStart runs inside FileActivity and stores its
 * result under the same preferences key that "openWithFile" reads.
 */
package uts.sdk.modules.lemonFilePicker

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.FileUtils
import android.provider.DocumentsContract
import android.provider.MediaStore

import com.alibaba.fastjson.JSONObject

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.replaceAll
import io.dcloud.uts.substring
import io.dcloud.uts.utsArrayOf

import java.io.File
import java.io.FileOutputStream

/**
 * Passed to startActivityForResult and checked again in the result listener, so results carrying
 * any other request code are ignored.
 */
val FILE_SELECT_REQUEST_CODE = 110

/**
 * When permission is true, only the system permission screen opens and no callback runs. Otherwise
 * the first lambda handles the request outcome and the second lambda always reports
 * FileSelectNoPermissionRetry.
 */
fun fileSelect(options: InfoOptions): Unit {
	val request_Permission_Read_External_Storage = utsArrayOf(
		"android.permission.READ_EXTERNAL_STORAGE"
	)

	if (options.permission != null && options.permission == true) {
		UTSAndroid.gotoSystemPermissionActivity(UTSAndroid.getUniActivity()!!, request_Permission_Read_External_Storage)
	} else {
		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, request_Permission_Read_External_Storage, fun(allRight, grantedList) {
			if (allRight) {
				if (options.action != null && options.action == "openWithFile") {
					val sharedPreferences = UTSAndroid.getUniActivity()?.getSharedPreferences("lemonjkReceive", Context.MODE_PRIVATE)
					// A missing key yields the default "", so "never stored" and "stored empty"
					// both end in FileSelectNotFound.
					var receiveFromOtherApp = sharedPreferences?.getString("receiveFromOtherApp", "");
					if (receiveFromOtherApp != null && receiveFromOtherApp != "") {
						if (options.success != null) {
							// The stored string is the JSON written by transUriStart. It is parsed
							// separately for success and for complete, so each callback gets its
							// own object.
							options.success?.invoke(JSONObject.parse(receiveFromOtherApp))
						}
						if (options.complete != null) {
							options.complete?.invoke(JSONObject.parse(receiveFromOtherApp))
						}
					}else{
						val result = FileSelectNotFound()
						if (options.fail != null) {
							options.fail!!(result)
						}
						if (options.complete != null) {
							options.complete!!(result)
						}
					}
				}else if (options.action == "fk") {
					// Opens FileActivity from the uni activity; the "fk" action reports nothing to
					// any callback.
					val intent = Intent(
						UTSAndroid.getUniActivity(),
						FileActivity::class.java
					)
					UTSAndroid.getUniActivity()?.startActivity(intent)

				} else {
					//开始选取文件
					fileSelectStart(options)
				}
			} else {
				// Reached when allRight is false, meaning not every requested permission was
				// granted.
				val result = FileSelectNoPermission()
				if (options.fail != null) {
					options.fail!!(result)
				}
				if (options.complete != null) {
					options.complete!!(result)
				}
			}
		}, fun(allRight, grantedList) {
			val result = FileSelectNoPermissionRetry()
			if (options.fail != null) {
				options.fail!!(result)
			}
			if (options.complete != null) {
				options.complete!!(result)
			}
		})
	}
}

fun transUriStart(context: Context, myUri: Uri?) {
	// The context must be a FileActivity; the cast throws ClassCastException for any other
	// context, so only that activity may call this.
	val fileActivity = context as FileActivity
	if (myUri != null) {
		// For content URIs this is a copy in the external cache, so filePath names the copy while
		// rawPath keeps the original URI string.
		val newFilePath = getRealPathFromURI(context, myUri)
		val newFile = File(newFilePath)
		if (newFile.exists()) {
			val filePath = newFile.toString()
			val fileName = newFile.getName()
			val fileLength = newFile.length()
			// Example: "report.tar.gz" has its last dot at index 10, so fileExt is "gz". "README"
			// gives -1, so fileExt is "".
			val dotIndex = fileName.lastIndexOf(".")
			val fileExt = if (!numberEquals(dotIndex, -1)) {
				fileName.substring(dotIndex + 1)
			} else {
				""
			}

			val result = UTSJSONObject(
				Map<String, Any?>(
					utsArrayOf(
						utsArrayOf("code", "0"),
						utsArrayOf("filePath", filePath),
						utsArrayOf("fileName", fileName),
						utsArrayOf("fileSize", fileLength),
						utsArrayOf("fileExt", fileExt),
						utsArrayOf("rawPath", myUri.toString()),
						utsArrayOf("errMsg", "fileselect:ok"),
						utsArrayOf("detail", "文件读取成功")
					)
				)
			)
			// Keep the result so a later "openWithFile" call can hand it back
			val editor = context.getSharedPreferences("lemonjkReceive", Context.MODE_PRIVATE).edit()
			// Only one result is kept: each successful open replaces the previous one, and
			// failures below leave the stored value unchanged.
			editor.putString("receiveFromOtherApp", JSON.stringify(result))
			editor.apply()
			// Pressing the dialog's button finishes FileActivity, so the activity stays open until
			// the user confirms.
			AlertDialog.Builder(fileActivity)
				.setTitle("文件打开成功")
				.setMessage("[" + fileName + "]已保存到应用中")
				.setPositiveButton("确定", DialogListener { fileActivity.finish() })
				.show()
		} else {
			// This failure result is only logged; no callback or preference receives it.
			val result = object : UTSJSONObject() {
				var code: String = "1002"
				var errMsg: String = "fileselect:fail"
				var detail: String = "文件不存在"
			}
			AlertDialog.Builder(fileActivity)
				.setTitle("文件打开失败")
				.setMessage("文件不存在")
				.setPositiveButton("确定", DialogListener { fileActivity.finish() })
				.show()
			console.log(result)
		}
	} else {
		val result = object : UTSJSONObject() {
			var code: String = "1005"
			var errMsg: String = "fileselect:fail"
			var detail: String = "文件选取出错:myUri为null"
		}
		AlertDialog.Builder(fileActivity)
			.setTitle("文件打开失败")
			.setMessage("文件不存在")
			.setPositiveButton("确定", DialogListener { fileActivity.finish() })
			.show()
		console.log(result)
	}
}

fun fileSelectStart(options: InfoOptions) {
	// The app context is used to resolve and copy the URI, while the picker itself is launched
	// from the uni activity.
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		val intent = Intent(Intent.ACTION_GET_CONTENT)
		//启动起始文件夹
		if (options.scope != null) {
			// Example: scope "Download/docs" becomes ".../document/primary%3ADownload%2Fdocs", an
			// initial-folder hint for the picker.
			val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" +  options.scope?.replaceAll("/", "%2F"))
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
		}
        intent.setType(options.mimetype ?: "*/*") //过滤文件格式
        // CATEGORY_OPENABLE limits results to items that can be opened as streams, which
        // saveFileFromUri relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE)
		UTSAndroid.getUniActivity()?.startActivityForResult(intent, FILE_SELECT_REQUEST_CODE)
		UTSAndroid.onAppActivityResult(fun(
			requestCode: Int,
			resultCode: Int,
			data: Intent?
		) {
			UTSAndroid.offAppActivityResult(null);
			if (requestCode == FILE_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				// 获取文件选择结果
				val uri = data?.data
				if (uri != null) {
					// realPath is "" when the URI type is unrecognised or the copy fails.
					// File("").exists() is false, so those cases report FileSelectStartNotFound.
					val realPath = getRealPathFromURI(context,uri)
					val file = File(realPath)
					if (file.exists()) {
						val filePath = file.toString()
						val fileName = file.getName()
						val fileLength = file.length()
						val dotIndex = fileName.lastIndexOf(".")
						val fileExt = if (!numberEquals(dotIndex, -1)) {
							fileName.substring(dotIndex + 1)
						} else {
							""
						}

						// Same shape as transUriStart's result but without rawPath, and it goes
						// straight to the callbacks instead of preferences.
						val result = UTSJSONObject(
							Map<String, Any?>(
								utsArrayOf(
									utsArrayOf("code", "0"),
									utsArrayOf("filePath", filePath),
									utsArrayOf("fileName", fileName),
									utsArrayOf("fileSize", fileLength),
									utsArrayOf("fileExt", fileExt),
									utsArrayOf("errMsg", "fileselect:ok"),
									utsArrayOf("detail", "文件读取成功")
								)
							)
						)
						//成功
						if (options.success != null) {
							options.success?.invoke(result)
						}
						//完成
						if (options.complete != null) {
							options.complete?.invoke(result)
						}
					} else {
						val result = FileSelectStartNotFound()
						if (options.fail != null) {
							options.fail!!(result)
						}
						if (options.complete != null) {
							options.complete!!(result)
						}
					}
				}

			}
		})
	} else {
		// Reported when getAppContext returns null; no picker is launched.
		val result = object : UTSJSONObject() {
			var code: String = "1005"
			var errMsg: String = "fileselect:fail"
			var detail: String = "文件选取出错:context为null"
		}
		if (options.fail != null) {
			options.fail!!(result)
		}
		if (options.complete != null) {
			options.complete!!(result)
		}
	}
}

// 辅助函数: 将Uri转换为实际路径
fun getRealPathFromURI(context: Context, uri: Uri): String {
	// Stays "" for URIs that match no branch, which callers treat as a missing file.
	var realPath = ""
	// Every document-provider and plain content URI is copied by saveFileFromUri; only file URIs
	// use their own path, without copying. The three authority checks only choose which log line
	// prints.
	if (DocumentsContract.isDocumentUri(context, uri)) {
		if (isExternalStorageDocument(uri)) {
			console.log("isExternalStorageDocument")
			// Logic to handle documents in external storage
			realPath = saveFileFromUri(context, uri)
		} else if (isDownloadsDocument(uri)) {
			console.log("isDownloadsDocument")
			// Logic to handle documents in the downloads directory
			realPath = saveFileFromUri(context, uri)
		} else if (isMediaDocument(uri)) {
			console.log("isMediaDocument")
			// Logic to handle documents in the media directory
			realPath = saveFileFromUri(context, uri)
		}
	} else if ("content" == uri.scheme) {
		console.log("content")
		// Logic to handle content URIs
		realPath = saveFileFromUri(context, uri)
	} else if ("file" == uri.scheme) {
		console.log("file")
		// Logic to handle file URIs
		realPath = uri.path as String
	}
	return realPath
}

fun isExternalStorageDocument(uri: Uri): Boolean {
	return "com.android.externalstorage.documents" == uri.authority
}

fun isDownloadsDocument(uri: Uri): Boolean {
	return "com.android.providers.downloads.documents" == uri.authority
}

fun isMediaDocument(uri: Uri): Boolean {
	return "com.android.providers.media.documents" == uri.authority
}


/**
 * Returns the first row's DISPLAY_NAME, or "" when the query returns null, there is no row, or
 * reading throws.
 */
fun getFileName(context: Context, uri: Uri): String {
	// 定义文件名列的名称
	val projection = arrayOf<String>(MediaStore.Images.Media.DISPLAY_NAME)

	// 查询content resolver
	context.getContentResolver().query(uri, projection, null, null, null)?.let { cursor ->
		try {
			if (cursor.moveToFirst()) {
				// 获取文件名在列的索引位置
				val columnIndex = cursor.getColumnIndex(projection[0])
				// 获取文件名
				return cursor.getString(columnIndex)
			}
		} catch (e: Throwable) {
			console.log(e)
		} finally {
			// Runs on the early return too, so the cursor is closed on every path.
			cursor.close()
		}
	}

	return ""
}

fun saveFileFromUri(context: Context, uri: Uri): String {
	val contentResolver = context.getContentResolver()
	// Queried with a null projection only to test whether the URI yields a row; names and data are
	// read separately below.
	val cursor = contentResolver.query(uri, null, null, null, null)
	// This cursor is only used to check that a row exists, and is closed once that is known.
	val hasRow = cursor != null && cursor.moveToFirst()
	cursor?.close()
	if (hasRow) {
		// An empty name leads to cacheFile being the folder itself, which fails the containment
		// check and returns "".
		val fileName = getFileName(context, uri)
		try {
			val inputStream = contentResolver.openInputStream(uri)
			if (inputStream != null) {
				// Create a new directory in the external cache
				val folder = File(context.getExternalCacheDir()?.absolutePath + "/" + System.currentTimeMillis())
				if (!folder.exists()) {
					folder.mkdir()
				}
				// getName strips any directory part of the provider's name, e.g. "a/b.txt" becomes
				// "b.txt".
				val cacheFile = File(folder.getPath(), File(fileName).getName())
				// Rejects names that resolve outside the folder, e.g. ".." canonicalises to the
				// folder's parent. The stream is closed by hand here because use has not yet taken
				// it.
				if (!cacheFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					inputStream.close()
					return ""
				}
				// Write the input stream to the output file stream; use closes both, even when the copy throws
				inputStream.use {
					FileOutputStream(cacheFile).use { fos ->
						FileUtils.copy(inputStream, fos)
					}
				}
				// The file path is the absolute path of the file in the cache directory
				return cacheFile.getAbsolutePath()
			}
		} catch (e: Throwable) {
			// Open, copy or mkdir-related exceptions are logged and "" is returned, which callers
			// read as not found.
			console.log(e)
		}
	}
	return ""
}

fun fileSelectByJs(options: InfoOptionsJSONObject): Unit {
	// scope, permission, mimetype and action pass through unchanged; each JS callback is wrapped
	// so a null one is simply skipped.
	val infoOptions = InfoOptions(
		scope = options.scope,
		permission = options.permission,
		mimetype = options.mimetype,
		action = options.action,
		success = { res ->
			if (options.success != null) {
				options.success?.invoke(res)
			}
		},
		fail = { res ->
			if (options.fail != null) {
				options.fail?.invoke(res)
			}
		},
		complete = { res ->
			if (options.complete != null) {
				options.complete?.invoke(res)
			}
		}
	)
	fileSelect(infoOptions)
}
