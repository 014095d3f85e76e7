/*
 * Records two nullable values for one key, with a match label and an optional note.
 */
package com.elrilor.model

data class DiffEntry(
    val key: String,
    val category: String,
    val java_value: Any?,
    val native_value: Any?,
    val match: String,
    val mismatch_note: String = ""
)
