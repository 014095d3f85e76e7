package com.elrilor.model

/* ── Comparison ─────────────────────────────────────────────────── */
data class ComparisonAndDiagnostics(
    val match_count: Int,
    val mismatch_count: Int,
    val java_only_count: Int,
    val native_only_count: Int,
    val both_unavailable_count: Int,
    val diff: List<DiffEntry>,
    val mismatches: List<MismatchItem>,
    val diagnostics: DiagnosticsReport? = null
)
