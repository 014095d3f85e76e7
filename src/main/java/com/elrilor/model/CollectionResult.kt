/*
 * Holds one collection's output: Java and C++ blocks, Java and native layer entries with their
 * diff, errors and stats, plus optional device, trace and diagnostic sections.
 */
package com.elrilor.model

/**
 * Both version strings default to fixed values and the optional sections default to null; every
 * other field must be passed.
 */
data class CollectionResult(
    val schema_version: String = "4.0_DUAL_LAYER_GROUND_TRUTH",
    val collected_at: String,
    val android_version: Int,
    val collector_version: String = "3.5.1",
    val device_summary: DeviceSummary? = null,
    val java: JavaBlock,
    val cpp: CppBlock,
    val comparison_and_diagnostics: ComparisonAndDiagnostics? = null,
    val java_layer: List<LayerEntry>,
    val native_layer: List<LayerEntry>,
    val diff: List<DiffEntry>,
    val dynamic_trace: DynamicTraceData? = null,
    val deep_native_ground_truth: Map<String, Any>? = null,
    val collection_errors: List<String>,
    val stats: CollectionStats,
    val blocks: Map<String, BlockResult>? = null,
    val diagnostics: DiagnosticsReport? = null
)
