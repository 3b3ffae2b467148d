// Stand-in for the host app's UTS runtime (io.dcloud.uts): the JavaScript built-ins that the
// plug-in imports, each with the meaning its name has in JavaScript.
package io.dcloud.uts

/** A JavaScript Map built from [key, value] pairs. */
class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }
}

fun <T> utsArrayOf(vararg items: T): ArrayList<T> = arrayListOf(*items)

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

fun String.lastIndexOf(searchString: String): Number = lastIndexOf(searchString, length, false)

fun String.substring(start: Number): String = subSequence(start.toInt().coerceIn(0, length), length).toString()

fun String.replaceAll(searchValue: String, replaceValue: String): String = replace(searchValue, replaceValue)
