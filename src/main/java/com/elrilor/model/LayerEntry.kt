/*
 * Records one keyed value with its category, status and source; value may be null and notes
 * default to empty.
 */
package com.elrilor.model

data class LayerEntry(
    val key: String,
    val category: String,
    val value: Any?,
    val status: String,
    val source: String,
    val notes: String = ""
)
