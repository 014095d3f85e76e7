/*
 * Holds four Int counts for a block: total, ok, match and mismatch.
 */
package com.elrilor.model

data class BlockSummary(
    val total: Int,
    val ok: Int,
    val match_count: Int,
    val mismatch_count: Int
)
