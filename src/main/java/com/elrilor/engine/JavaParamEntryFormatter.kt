/*
 * Formats one map entry as key=value using each side's toString.
 */
package com.elrilor.engine

internal object JavaParamEntryFormatter : (Map.Entry<String, Any>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Any>): CharSequence = "${entry.key}=${entry.value}"
}
