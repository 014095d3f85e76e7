/*
 * Holds integer tallies summarising one collection across the Java and native layers.
 */
package com.elrilor.model

/**
 * Only java_not_implemented has a default, 0, so callers may omit it; every other count must be
 * passed.
 */
data class CollectionStats(
    val total_questions: Int,
    val java_ok: Int,
    val java_permission_denied: Int,
    val java_unsupported: Int,
    val java_unavailable: Int,
    val java_not_implemented: Int = 0,
    val native_ok: Int,
    val native_unsupported: Int,
    val native_unavailable: Int,
    val match_count: Int,
    val mismatch_count: Int,
    val java_only_count: Int,
    val native_only_count: Int,
    val both_unavailable_count: Int
)
