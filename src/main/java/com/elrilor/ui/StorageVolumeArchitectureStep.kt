/*
 * Gathers storage volume layout with the view model's context and stores it in the shared
 * Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.StorageVolumeArchitectureCollector

// Storage Volume Architecture Matrix
internal class StorageVolumeArchitectureStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val storageVol = StorageVolumeArchitectureCollector(viewModel.context).collect()
        javaDeepMap["storage_volume_architecture_matrix"] = storageVol
        // Also merges each entry at top level, replacing any existing value under an equal key.
        javaDeepMap.putAll(storageVol)
    }
}
