/*
 * Holds issue counts per category plus a total; no code here checks that the counts sum to the
 * total.
 */
package com.elrilor.model

data class DiagnosticsSummary(
    val total_issues: Int,
    val mismatches_count: Int,
    val security_flags_count: Int,
    val permission_denied_count: Int,
    val execution_errors_count: Int,
    val unavailable_count: Int,
    val not_implemented_count: Int = 0
)
