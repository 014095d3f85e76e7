/*
 * Gathers power, thermal and color mode data with the view model's context and stores it in the
 * shared Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.PowerThermalAndColorModeCollector

// Power, Thermal, and Color Mode Matrix
internal class PowerThermalAndColorModeStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val powerThermal = PowerThermalAndColorModeCollector(viewModel.context).collect()
        javaDeepMap["power_thermal_and_color_mode_matrix"] = powerThermal
        // Entries are also flattened to top level, so a colliding key, even the nested one, is
        // replaced.
        javaDeepMap.putAll(powerThermal)
    }
}
