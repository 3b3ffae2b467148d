/*
 * Wraps a no-argument Kotlin lambda so it can serve as an Android dialog click listener.
 */
package uts.sdk.modules.lemonFilePicker

import android.content.DialogInterface

open class DialogListener : DialogInterface.OnClickListener {
    var callback: () -> Unit
    constructor(cb: () -> Unit) {
        this.callback = cb
    }
    /**
     * Ignores the dialog and button index, so every button runs the same callback.
     */
    override fun onClick(dialog: DialogInterface, which: Int): Unit {
        callback()
    }
}
