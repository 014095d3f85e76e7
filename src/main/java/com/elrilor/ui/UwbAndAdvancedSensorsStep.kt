/*
 * Gathers UWB and advanced sensor data with the view model's context and stores it in the shared
 * Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.UwbAndAdvancedSensorsCollector

// UWB and Advanced Sensors Matrix
internal class UwbAndAdvancedSensorsStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val uwbSensors = UwbAndAdvancedSensorsCollector(viewModel.context).collect()
        javaDeepMap["uwb_and_advanced_sensors_matrix"] = uwbSensors
        // Entries are also flattened to top level, so an equal key, even the nested one, is
        // overwritten.
        javaDeepMap.putAll(uwbSensors)
    }
}
