/*
 * Gathers camera HAL3 characteristics with the view model's context and stores them in the shared
 * Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.CameraHal3CharacteristicsCollector

// Camera HAL3 Characteristics Matrix
internal class CameraHal3Step(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val cameraHal3 = CameraHal3CharacteristicsCollector(viewModel.context).collect()
        javaDeepMap["camera_hal3_characteristics_matrix"] = cameraHal3
        // Every entry is also copied to top level, so a matching key from an earlier step is
        // replaced.
        javaDeepMap.putAll(cameraHal3)
    }
}
