/*
 * Builds two sections: UWB feature and service state, and a per-sensor list of FIFO sizes,
 * direct-channel support and wake-up and dynamic flags. collect calls collectUwb and then
 * collectSensorsDirectChannel, and each helper traps its own errors so that one failing does not
 * hide the other.
 */
package com.elrilor.collector

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorDirectChannel
import android.hardware.SensorManager
import android.os.Build

class UwbAndAdvancedSensorsCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        // 1. UWB (Ultra-Wideband) Ranging hardware subsystems
        result["uwb_hardware_subsystem"] = collectUwb()

        // 2. Sensors Direct Channel shared memory & HAL FIFO stats details
        result["sensors_direct_channel_and_fifo"] = collectSensorsDirectChannel()

        return result
    }

    private fun collectUwb(): Map<String, Any?> {
        val uwbMap = mutableMapOf<String, Any?>()
        val pm = context.packageManager
        // FEATURE_UWB is only checked on API 31 and above; on older releases has_feature_uwb is
        // false.
        val hasUwb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pm.hasSystemFeature(PackageManager.FEATURE_UWB)
        } else {
            false
        }
        uwbMap["has_feature_uwb"] = hasUwb

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasUwb) {
            try {
                // The service is looked up by the name uwb and isUwbEnabled is called through
                // reflection. If the method is missing or throws, is_enabled is simply left out
                // while is_service_present stays true.
                val uwbManager = context.getSystemService("uwb")
                if (uwbManager != null) {
                    uwbMap["is_service_present"] = true
                    try {
                        val isEnabledMethod = uwbManager.javaClass.getMethod("isUwbEnabled")
                        uwbMap["is_enabled"] = isEnabledMethod.invoke(uwbManager)
                    } catch (e: Throwable) { }
                } else {
                    uwbMap["is_service_present"] = false
                }
            } catch (e: Throwable) {
                uwbMap["error"] = e.message ?: "Failed to query UwbManager"
            }
        } else {
            // Reached when the SDK is too old or the feature is absent, so the service lookup is
            // skipped.
            uwbMap["is_service_present"] = false
        }

        return uwbMap
    }

    private fun collectSensorsDirectChannel(): Map<String, Any> {
        val sensorMap = mutableMapOf<String, Any>()

        try {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            if (sm == null) {
                sensorMap["status"] = "SENSOR_SERVICE_UNAVAILABLE"
                return sensorMap
            }

            val sensors = sm.getSensorList(Sensor.TYPE_ALL)
            // The map is mutable so that apply can add sensor_id afterwards.
            val sList = sensors.map { s ->
                mutableMapOf<String, Any>(
                    "name" to s.name,
                    "vendor" to s.vendor,
                    "type" to s.type,
                    "power_ma" to s.power,
                    "resolution" to s.resolution,
                    "fifo_reserved_event_count" to s.fifoReservedEventCount,
                    "fifo_max_event_count" to s.fifoMaxEventCount,
                    "highest_direct_report_rate_level" to when (s.highestDirectReportRateLevel) {
                        // Rate constants map to their names, and any other level becomes RATE_
                        // followed by the number.
                        SensorDirectChannel.RATE_STOP -> "RATE_STOP"
                        SensorDirectChannel.RATE_NORMAL -> "RATE_NORMAL"
                        SensorDirectChannel.RATE_FAST -> "RATE_FAST"
                        SensorDirectChannel.RATE_VERY_FAST -> "RATE_VERY_FAST"
                        else -> "RATE_" + s.highestDirectReportRateLevel
                    },
                    "supports_direct_channel_shared_memory" to s.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_MEMORY_FILE),
                    "supports_direct_channel_hardware_buffer" to s.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_HARDWARE_BUFFER),
                    "is_wake_up_sensor" to s.isWakeUpSensor,
                    "is_dynamic_sensor" to s.isDynamicSensor
                ).apply {
                    try {
                        // The try means a failure reading id drops only sensor_id and keeps the
                        // rest of the entry.
                        this["sensor_id"] = s.id
                    } catch (e: Throwable) {}
                }
            }
            // total_sensors always equals the length of sensors_fifo_details.
            sensorMap["total_sensors"] = sList.size
            sensorMap["sensors_fifo_details"] = sList

        } catch (e: Throwable) {
            sensorMap["error"] = e.message ?: "Failed to collect sensors direct channel details"
        }

        return sensorMap
    }
}
