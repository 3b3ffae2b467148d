/*
 * Exercises the plug-in's flows under Robolectric: picking a file, refused permission, the
 * settings shortcut, opening a file from another app and resolving a URI to a path. Each test
 * starts the host with or without the read permission and calls fileSelectByJs through select. It
 * then drives the picker or the open-with activity with the helpers beside FilePickerExample and
 * checks the callbacks gathered in calls. startHost also clears the provider's cursor list, so
 * each test sees only its own cursors.
 */
package uts.sdk.modules.lemonFilePicker

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import com.alibaba.fastjson.JSONObject
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Holds callback names in the order they fire. Each result goes through JSON.stringify and is
     * parsed back, so fields compare as fastjson values. JUnit makes a new instance per test, so
     * the list starts empty.
     */
    private val calls = ArrayList<Pair<String, JSONObject>>()

    /**
     * The fixed scope "Download/docs" is what yields the encoded initial URI checked in the first
     * test.
     */
    private fun select(action: String? = null, permission: Boolean? = null) = fileSelectByJs(InfoOptionsJSONObject().also {
        it.action = action
        it.permission = permission
        it.mimetype = "text/plain"
        it.scope = "Download/docs"
        it.success = record("success")
        it.fail = record("fail")
        it.complete = record("complete")
    })

    private fun record(name: String) = UTSCallback { res -> calls += name to JSONObject.parseObject(JSON.stringify(res)) }

    /**
     * Checks the order of the callbacks and that every recorded result has the same code, for
     * example "0" for success then complete.
     */
    private fun assertCalls(code: String, vararg names: String) {
        assertEquals(names.toList(), calls.map { it.first })
        calls.forEach { assertEquals(code, it.second["code"]) }
    }

    /**
     * Every file holds "hello", so each fileSize assertion expects 5.
     */
    private fun file(name: String) = tmp.newFile(name).apply { writeText("hello") }

    /**
     * This path is never created, so the provider's query returns no row for it.
     */
    private fun missing() = File(tmp.root, "gone.txt").path

    @Test
    fun pickCopiesTheFileIntoTheCache() {
        val host = startHost(true)
        select()
        val picker = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals(110, picker.requestCode)
        assertEquals("text/plain", picker.intent.type)
        // The scope becomes a document id under "primary:", with the colon and the slash
        // percent-encoded.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fdocs",
            picker.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI).toString())
        val source = file("notes.txt")
        answerPicker(host, picker, source.path)
        assertCalls("0", "success", "complete")
        val res = calls[0].second
        assertEquals(listOf("notes.txt", 5, "txt"), listOf(res["fileName"], res["fileSize"], res["fileExt"]))
        val copy = File(res.getString("filePath"))
        assertTrue(copy.path.startsWith(host.externalCacheDir!!.path))
        assertArrayEquals(source.readBytes(), copy.readBytes())
        // Every cursor the provider handed out during the pick must be closed by then.
        assertTrue(PickerDocumentProvider.cursors.all { it.isClosed })
    }

    @Test
    fun refusedPermissionFailsAndCompletesWithoutPicker() {
        val host = startHost(false)
        select()
        assertCalls("1001", "fail", "complete")
        // Neither the picker nor the settings screen is started.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun permissionTrueOpensSettingsWithoutCallback() {
        val host = startHost(true)
        select(permission = true)
        val started = shadowOf(host).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:uts.sdk.modules.lemonFilePicker", started.dataString)
        // With permission true, the settings screen opens and no callback runs.
        assertTrue(calls.isEmpty())
    }

    @Test
    fun openWithSavesTheFileAndItsButtonFinishes() {
        startHost(true)
        val opened = openWith(file("report.pdf").path)
        // The manifest must resolve the VIEW intent to FileActivity.
        assertTrue(opened is FileActivity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("文件打开成功", shadowOf(dialog).title)
        assertEquals("[report.pdf]已保存到应用中", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's effect only shows after the main looper runs, so isFinishing is checked
        // after idle.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(opened.isFinishing)
    }

    @Test
    fun openWithFileHandsBackTheStoredResult() {
        startHost(true)
        val source = file("report.pdf")
        openWith(source.path)
        // Opening the file stores its result, and a later select with action "openWithFile" hands
        // it back. rawPath is the provider URI itself.
        select(action = "openWithFile")
        assertCalls("0", "success", "complete")
        val res = calls[0].second
        assertEquals(PickerDocumentProvider.uriFor(source.path).toString(), res["rawPath"])
        assertEquals(listOf("report.pdf", 5, "pdf"), listOf(res["fileName"], res["fileSize"], res["fileExt"]))
    }

    @Test
    fun fkStartsFileActivity() {
        val host = startHost(true)
        select(action = "fk")
        assertEquals(FileActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun cancelCallsNothingAndPickOfMissingFileFails() {
        val host = startHost(true)
        select()
        // A null path answers with RESULT_CANCELED and no data, and the plug-in calls nothing.
        answerPicker(host, shadowOf(host).nextStartedActivityForResult, null)
        assertTrue(calls.isEmpty())
        select()
        answerPicker(host, shadowOf(host).nextStartedActivityForResult, missing())
        assertCalls("1002", "fail", "complete")
    }

    @Test
    fun openWithMissingFileStoresNothing() {
        startHost(true)
        openWith(missing())
        assertEquals("文件打开失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        select(action = "openWithFile")
        assertCalls("1002", "fail", "complete")
    }

    @Test
    fun realPathKeepsFileUrisAndCopiesInsideTheNewCacheFolder() {
        val context = startHost(true)
        val source = file("a.txt")
        // A file URI comes back as its own path, with no copy.
        assertEquals(source.path, getRealPathFromURI(context, Uri.fromFile(source)))
        // The "name" parameter becomes the display name. The copy keeps only "evil.txt" and lands
        // in a folder directly under externalCacheDir, which is why the grandparent is compared.
        val named = PickerDocumentProvider.uriFor(source.path).buildUpon().appendQueryParameter("name", "../../evil.txt").build()
        val copy = File(getRealPathFromURI(context, named))
        assertEquals("evil.txt", copy.name)
        assertEquals(context.externalCacheDir!!.canonicalPath, copy.parentFile!!.parentFile!!.canonicalPath)
    }
}
