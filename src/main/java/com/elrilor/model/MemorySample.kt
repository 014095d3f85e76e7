/*
 * Stores one reading of free and total bytes with its timestamp in milliseconds.
 */
package com.elrilor.model

data class MemorySample(
    val timestamp_ms: Long,
    val free_bytes: Long,
    val total_bytes: Long
)
