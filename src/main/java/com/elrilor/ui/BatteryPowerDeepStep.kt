/*
 * When invoked, this step gathers battery and power hardware data with the view model's context
 * and adds it to javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.BatteryAndPowerHardwareDeepCollector

internal class BatteryPowerDeepStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val batteryDeep = BatteryAndPowerHardwareDeepCollector(viewModel.context).collect()
        // The full map goes under one key first.
        javaDeepMap["battery_and_power_hardware_deep_matrix"] = batteryDeep
        // The flattened merge runs second, so a result entry named like that key would replace it.
        javaDeepMap.putAll(batteryDeep)
    }
}
