/*
 * Reads every sensor the platform's SensorManager reports and stores one map of properties per
 * sensor in the Java-side map.
 */
package com.elrilor.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

// Detailed Hardware Sensors Matrix
internal class HardwareSensorsStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        // The safe cast yields null if the service is absent or not a SensorManager, and then no
        // sensor key is written at all.
        val sm = viewModel.context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        if (sm != null) {
            // TYPE_ALL lists sensors of every type; an empty result stores an empty list.
            val allSensors = sm.getSensorList(Sensor.TYPE_ALL)
            val sensorList = allSensors.map { s ->
                mapOf(
                    "name" to s.name,
                    "type" to s.type,
                    "vendor" to s.vendor,
                    "version" to s.version,
                    "resolution" to s.resolution,
                    "max_range" to s.maximumRange,
                    "min_delay_us" to s.minDelay,
                    "max_delay_us" to s.maxDelay,
                    "power_ma" to s.power,
                    "is_wakeup" to s.isWakeUpSensor,
                    "is_dynamic" to s.isDynamicSensor,
                    "reporting_mode" to s.reportingMode
                )
            }
            // Replaces any earlier list; delays are in microseconds and power in milliamperes, as
            // the platform reports them.
            javaDeepMap["hardware_sensors_detailed"] = sensorList
        }
    }
}
