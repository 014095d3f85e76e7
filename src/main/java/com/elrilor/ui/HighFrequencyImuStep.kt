package com.elrilor.ui

import com.elrilor.collector.HighFrequencyImuSensorCollector

internal class HighFrequencyImuStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val imu50Hz = HighFrequencyImuSensorCollector(viewModel.context).collect()
        javaDeepMap["high_frequency_imu_sensor_dynamics"] = imu50Hz
        // Each reading is also copied to the top level, and a key with the same name as the
        // container would overwrite the nested copy.
        javaDeepMap.putAll(imu50Hz)
    }
}
