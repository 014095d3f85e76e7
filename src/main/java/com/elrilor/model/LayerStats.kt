/*
 * Holds per-status counts; only total and ok counts must be given, and every other count defaults
 * to zero.
 */
package com.elrilor.model

data class LayerStats(
    val total_items: Int,
    val ok_count: Int,
    val permission_denied_count: Int = 0,
    val unsupported_count: Int = 0,
    val unavailable_count: Int = 0,
    val error_count: Int = 0,
    val not_implemented_count: Int = 0
)
