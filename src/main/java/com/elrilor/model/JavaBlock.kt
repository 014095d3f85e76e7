/*
 * Bundles a layer's stats with its entries and two open-ended string-keyed maps whose values may
 * be null; only description has a default.
 */
package com.elrilor.model

data class JavaBlock(
    val description: String = "Toàn bộ dữ liệu thu thập qua tầng Android Java SDK / Framework / System Services / Reflection",
    val stats: LayerStats,
    val layer_entries: List<LayerEntry>,
    val properties_map: Map<String, Any?>,
    val deep_ground_truth: Map<String, Any?>
)
