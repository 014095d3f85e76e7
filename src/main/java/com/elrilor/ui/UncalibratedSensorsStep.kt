/*
 * When invoked, this step collects uncalibrated sensor and MEMS bias data using the view model's
 * context and stores it in javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.UncalibratedSensorsAndMemsBiasCollector

internal class UncalibratedSensorsStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val uncalibSensors = UncalibratedSensorsAndMemsBiasCollector(viewModel.context).collect()
        javaDeepMap["uncalibrated_sensors_mems_matrix"] = uncalibSensors
        // The flat merge comes second, so an equal key in the result replaces the nested one.
        javaDeepMap.putAll(uncalibSensors)
    }
}
