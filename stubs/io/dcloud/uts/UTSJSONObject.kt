// Stand-in for the host app's UTS runtime (io.dcloud.uts): its object types, callbacks, JSON and
// console, with JSON written by the real fastjson.
package io.dcloud.uts

import com.alibaba.fastjson.JSONObject

open class UTSObject

/** Holds the entries it was built from; a subclass adds its own fields. */
open class UTSJSONObject() {
    private val entries = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<String, Any?>) : this() {
        entries.putAll(map)
    }

    internal fun toJSONObject(): JSONObject =
        JSONObject(LinkedHashMap(entries)).also { it.putAll(com.alibaba.fastjson.JSON.toJSON(this) as JSONObject) }
}

/** A script callback that the host hands in. */
fun interface UTSCallback {
    fun invoke(res: Any?)
}

object JSON {
    fun stringify(value: Any?): String =
        com.alibaba.fastjson.JSON.toJSONString(if (value is UTSJSONObject) value.toJSONObject() else value)
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" ") { if (it is String || it is Throwable) it.toString() else JSON.stringify(it) })
    }
}
