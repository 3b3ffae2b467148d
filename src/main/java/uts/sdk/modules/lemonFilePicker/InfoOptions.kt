/*
 * Holds optional request settings and success, fail and complete callbacks that take an untyped
 * value, as a UTS object; every field starts as null.
 */
package uts.sdk.modules.lemonFilePicker

import io.dcloud.uts.UTSObject

open class InfoOptions (
    open var scope: String? = null,
    open var permission: Boolean? = null,
    open var mimetype: String? = null,
    open var action: String? = null,
    open var success: ((res: Any) -> Unit)? = null,
    open var fail: ((err: Any) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()
