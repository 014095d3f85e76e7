/*
 * Holds one key's java and native values alongside grading fields and a note.
 */
package com.elrilor.model

data class MismatchItem(
    val key: String,
    val category: String,
    val block: String,
    val priority: Int,
    val java_value: Any?,
    val native_value: Any?,
    val threat_level: String,
    val note: String
)
