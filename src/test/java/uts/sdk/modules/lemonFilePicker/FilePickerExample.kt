package uts.sdk.modules.lemonFilePicker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import com.alibaba.fastjson.JSONObject
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Does the host app's part, to run each job by hand:
 * mvn -q test -Dtest=FilePickerExample -Doptions='<JSON>' [-Dfile=<path>] [-Dgrant=false] [-Dopen=<path>]
 */
@RunWith(RobolectricTestRunner::class)
class FilePickerExample {
    @Test
    fun run() {
        // Any -Dgrant other than "false", or none, grants READ_EXTERNAL_STORAGE before the host
        // starts.
        val host = startHost(System.getProperty("grant") != "false")
        System.getProperty("open")?.let { path ->
            val opened = openWith(path)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            println("dialog: ${shadowOf(dialog).title} / ${shadowOf(dialog).message}")
            // The click only posts its handling, so idling the main looper runs it before
            // isFinishing is read.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            println("${opened.javaClass.simpleName} finishing: ${opened.isFinishing}")
        }
        // Keys left out read as null, so the plug-in sees the option as not given.
        val options = JSONObject.parseObject(System.getProperty("options", "{}"))
        fileSelectByJs(InfoOptionsJSONObject().apply {
            scope = options.getString("scope")
            permission = options.getBoolean("permission")
            mimetype = options.getString("mimetype")
            action = options.getString("action")
            success = printer("success")
            fail = printer("fail")
            complete = printer("complete")
        })
        // Drains every activity the host started. Robolectric records a plain startActivity with
        // requestCode -1, so only the rest went to the picker.
        generateSequence { shadowOf(host).nextStartedActivityForResult }.toList().forEach { started ->
            val intent = started.intent
            if (started.requestCode < 0) {
                println("started: $intent ${intent.data ?: ""}")
            } else {
                println("picker: ${intent.action} type=${intent.type} initial=${intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI)} requestCode=${started.requestCode}")
                // Without -Dfile the picker is answered with a cancel.
                answerPicker(host, started, System.getProperty("file"))
            }
        }
    }
}

fun printer(name: String) = UTSCallback { println("$name: " + JSON.stringify(it)) }

/** Creates the host activity as the uni activity, with the user's answer to the permission dialog. */
fun startHost(grant: Boolean): UniActivity {
    // register clears the provider's cursor list, so each run sees only its own cursors.
    PickerDocumentProvider.register()
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    return Robolectric.buildActivity(UniActivity::class.java).setup().get()
}

/** Opens a file with the plug-in as another app does: the activity that the manifest resolves the VIEW intent to. */
fun openWith(path: String): Activity {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(PickerDocumentProvider.uriFor(path), "application/octet-stream")
    // The !! fails the run if no activity in the manifest takes this VIEW intent.
    val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
    intent.setClassName(target.packageName, target.name)
    return Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity::class.java), intent).setup().get()
}

/** Answers the picker as the system does: the picked file's content URI, or a cancel without a path. */
fun answerPicker(host: Activity, picker: IntentForResult, path: String?) {
    // Any path counts as a pick, even one with no file behind it. Only a null path gives a cancel
    // with no data.
    val data = path?.let { Intent().setData(PickerDocumentProvider.uriFor(it)) }
    shadowOf(host).receiveResult(picker.intent, if (path != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    // Runs the plug-in's result handling now, so its callbacks have fired when this returns.
    shadowOf(Looper.getMainLooper()).idle()
}
