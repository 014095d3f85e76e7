/*
 * Describes one keyed entry with a category, Java and native values, and match and status strings;
 * description is optional.
 */
package com.elrilor.model

data class BlockEntry(
    val key: String,
    val category: String,
    val java_value: Any?,
    val native_value: Any?,
    val match: String,
    val status: String,
    val description: String = ""
)
