/*
 * Groups a default description, layer statistics, layer entries and two string-keyed maps with
 * untyped values into one immutable record.
 */
package com.elrilor.model

data class CppBlock(
    val description: String = "Toàn bộ dữ liệu thu thập qua tầng Native C++ / NDK / POSIX / Direct Syscalls / Linux Kernel VFS & Hashes",
    val stats: LayerStats,
    val layer_entries: List<LayerEntry>,
    val properties_map: Map<String, Any>,
    val deep_ground_truth: Map<String, Any>
)
