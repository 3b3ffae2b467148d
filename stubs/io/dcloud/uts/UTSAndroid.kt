// Stand-in for the host app's UTS runtime (io.dcloud.uts), which no registry serves: the host's
// activity and the Android calls that the plug-in makes through it, doing the real Android work.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

object UTSAndroid {
    internal var uniActivity: Activity? = null
    internal val activityResultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    fun gotoSystemPermissionActivity(activity: Activity, permissions: List<String>) {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }

    fun requestSystemPermission(activity: Activity, permissions: List<String>, success: (Boolean, List<String>) -> Unit, fail: (Boolean, List<String>) -> Unit) {
        // Only checks current grants and never asks the user, unlike the runtime, which shows the
        // system request.
        val refused = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (refused.isEmpty()) success(true, permissions) else fail(false, refused)
    }

    fun onAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
        activityResultListeners.add(listener)
    }

    /** null removes every listener. */
    fun offAppActivityResult(listener: ((Int, Int, Intent?) -> Unit)?) {
        if (listener == null) activityResultListeners.clear() else activityResultListeners.remove(listener)
    }
}

/** The host's activity: once created it is the uni activity, and it hands on each activity result. */
open class UniActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.uniActivity = this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }
}
