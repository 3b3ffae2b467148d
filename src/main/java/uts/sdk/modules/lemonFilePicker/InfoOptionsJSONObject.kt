/*
 * Offers the same fields as InfoOptions on a UTS JSON object, each starting as null.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InfoOptionsJSONObject() : UTSJSONObject() {
    open var scope: String? = null
    open var permission: Boolean? = null
    open var mimetype: String? = null
    open var action: String? = null
    /**
     * The callbacks are UTSCallback objects here, unlike the Kotlin function types in InfoOptions.
     */
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
