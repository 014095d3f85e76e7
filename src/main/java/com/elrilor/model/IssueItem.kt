/*
 * Holds one issue as five required strings: key, layer, source, status and note.
 */
package com.elrilor.model

data class IssueItem(
    val key: String,
    val layer: String,
    val source: String,
    val status: String,
    val note: String
)
