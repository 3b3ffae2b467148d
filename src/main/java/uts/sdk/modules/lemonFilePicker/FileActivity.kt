package uts.sdk.modules.lemonFilePicker

import android.app.Activity
import android.os.Bundle

/**
 * Receives a file that another app opens with the plug-in and hands its URI to transUriStart.
 */
class FileActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // intent.data may be null, and transUriStart receives it as is.
        transUriStart(this, intent.data)
    }
}
