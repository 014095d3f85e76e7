/*
 * Holds one diagnostics result: a percentage score, a verdict, a summary, and lists of flags,
 * mismatches and issues by kind.
 */
package com.elrilor.model

/**
 * Only not_implemented has a default (an empty list), so callers must supply every other field.
 */
data class DiagnosticsReport(
    val health_score_pct: Double,
    val verdict: String,
    val summary: DiagnosticsSummary,
    val security_red_flags: List<SecurityFlag>,
    val mismatches: List<MismatchItem>,
    val permission_denied: List<IssueItem>,
    val execution_errors: List<IssueItem>,
    val unavailable_nodes: List<IssueItem>,
    val not_implemented: List<IssueItem> = emptyList()
)
