/*
 * Bundles a named, prioritized block with its summary and keyed entries; diagnostics may be
 * omitted and then stay null.
 */
package com.elrilor.model

data class BlockResult(
    val name: String,
    val priority: Int,
    val description: String,
    val summary: BlockSummary,
    val diagnostics: BlockDiagnostics? = null,
    val entries: Map<String, BlockEntry>
)
