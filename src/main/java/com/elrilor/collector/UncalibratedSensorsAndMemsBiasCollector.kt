/*
 * Reads every sensor's catalogue entry and FIFO sizes, then samples the uncalibrated
 * accelerometer, gyroscope and magnetometer in turn, and returns all results as one nested
 * string-keyed map. collect runs on the calling thread and calls readUncalibratedSample once for
 * each of the three sensor types. Each call registers its own listener, blocks for up to 600 ms on
 * a latch, then unregisters before it computes per-channel statistics, so the three calls together
 * can block for about 1.8 s. The calls share only the SensorManager. A throwable at any step skips
 * the steps after it, leaving the keys already written plus an error message.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sqrt

class UncalibratedSensorsAndMemsBiasCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        try {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            // Without the service the map holds only this status key; nothing else is attempted.
            if (sensorManager == null) {
                result["status"] = "SENSOR_SERVICE_UNAVAILABLE"
                return result
            }

            // 1. Hardware FIFO buffer & catalogue details for all sensors
            val allSensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
            // The FIFO counts are the hardware batching queue sizes the sensor reports, and are 0
            // when it has no FIFO.
            val sensorsFifoList = allSensors.map { s ->
                mapOf(
                    "name" to s.name,
                    "type" to s.type,
                    "vendor" to s.vendor,
                    "string_type" to s.stringType,
                    "fifo_max_event_count" to s.fifoMaxEventCount,
                    "fifo_reserved_event_count" to s.fifoReservedEventCount,
                    "id" to s.id
                )
            }
            result["sensors_hardware_fifo_catalog"] = sensorsFifoList

            // 2. Uncalibrated Motion Sensor Series Sampling (captures raw per-axis offsets and drifts)
            // Register listeners, fetch up to 30 consecutive non-calibrated event points, read bias offsets, then unregister immediately
            result["uncalibrated_accelerometer"] = readUncalibratedSample(
                sensorManager, 
                Sensor.TYPE_ACCELEROMETER_UNCALIBRATED, 
                "accel_uncalib",
                listOf("x_uncalib", "y_uncalib", "z_uncalib", "x_bias", "y_bias", "z_bias")
            )

            // The first three labels name the uncalibrated axes and the last three name the bias
            // estimates; readUncalibratedSample reads indices 3 to 5 as the bias channels, so this
            // order must be kept.
            result["uncalibrated_gyroscope"] = readUncalibratedSample(
                sensorManager, 
                Sensor.TYPE_GYROSCOPE_UNCALIBRATED, 
                "gyro_uncalib",
                listOf("x_uncalib", "y_uncalib", "z_uncalib", "x_drift", "y_drift", "z_drift")
            )

            result["uncalibrated_magnetic_field"] = readUncalibratedSample(
                sensorManager, 
                Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, 
                "mag_uncalib",
                listOf("x_uncalib", "y_uncalib", "z_uncalib", "x_hard_iron", "y_hard_iron", "z_hard_iron")
            )

            // 3. Folding hinge angle sensor (Android 11+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Below API 30 none of the hinge keys is written, so a missing
                // has_hinge_angle_sensor means the check never ran, not false.
                val hingeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE)
                result["has_hinge_angle_sensor"] = hingeSensor != null
                if (hingeSensor != null) {
                    result["hinge_sensor_name"] = hingeSensor.name
                    result["hinge_sensor_vendor"] = hingeSensor.vendor
                }
            }

        } catch (e: Throwable) {
            // Keys written before the failure stay in the result next to this message.
            result["sensors_uncalibrated_error"] = e.message ?: "Failed to query uncalibrated sensors"
        }

        return result
    }

    /**
     * Returns only {"available": false} when the type has no default sensor. Otherwise it returns
     * the sensor's metadata plus sample_count, and then either the last values, statistics, bias
     * vector and raw series, or the string TIMEOUT_OR_NO_DATA.
     */
    private fun readUncalibratedSample(
        sm: SensorManager, 
        type: Int, 
        key: String,
        valueNames: List<String>
    ): Map<String, Any> {
        val sensor = sm.getDefaultSensor(type) ?: return mapOf("available" to false)
        val sampleMap = mutableMapOf<String, Any>(
            "available" to true,
            "sensor_name" to sensor.name,
            "vendor" to sensor.vendor,
            "resolution" to sensor.resolution,
            "max_range" to sensor.maximumRange,
            "power_ma" to sensor.power
        )

        // Blocking query sample listener setup
        val sampleCount = 30
        // The listener appends to samples and timestamps together, so index i in one list always
        // matches index i in the other.
        val samples = mutableListOf<FloatArray>()
        val timestamps = mutableListOf<Long>()
        val latch = CountDownLatch(1)

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Events after the 30th are ignored, and the latch is released exactly once, when
                // the count reaches 30.
                if (samples.size < sampleCount) {
                    // The values are copied because the framework may reuse the event's array
                    // between callbacks.
                    samples.add(event.values.clone())
                    timestamps.add(event.timestamp)
                    if (samples.size >= sampleCount) {
                        latch.countDown()
                    }
                }
            }
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
        }

        try {
            // When registration fails there is no wait and sample_count ends at 0.
            val isRegistered = sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST)
            if (isRegistered) {
                // Wait a maximum of 600ms to capture our 30 raw events
                latch.await(600, TimeUnit.MILLISECONDS)
            }
        } finally {
            // In the finally block the listener is removed even if await throws, so no callback
            // keeps arriving after return.
            sm.unregisterListener(listener)
        }

        // On timeout this can be anything from 0 to 29; all statistics below use the actual count.
        sampleMap["sample_count"] = samples.size
        if (samples.isNotEmpty()) {
            // values reflects only the final event, and labels past that event's array length are
            // skipped.
            val lastEvent = samples.last()
            val valMap = mutableMapOf<String, Any>()
            valueNames.forEachIndexed { index, vName ->
                if (index < lastEvent.size) {
                    valMap[vName] = lastEvent[index]
                }
            }
            sampleMap["values"] = valMap

            // Compute per-axis statistics (mean, variance, std dev)
            val channelNoise = mutableMapOf<String, Any>()
            // Limits channels to both the label count and the first event's length; for example, 6
            // labels and 6 floats give 6 channels. The loops below index every sample by this
            // count.
            val channels = minOf(valueNames.size, samples[0].size)
                for (c in 0 until channels) {
                    val cName = valueNames[c]
                    val n = samples.size
                    var sum = 0.0
                    var minV = Float.MAX_VALUE
                    var maxV = -Float.MAX_VALUE

                    for (s in samples) {
                        val v = s[c]
                        sum += v
                        if (v < minV) minV = v
                        if (v > maxV) maxV = v
                    }

                    // The variance divides by n (population variance). For the values 1, 2 and 3,
                    // the mean is 2, the variance is (1+0+1)/3 ≈ 0.667 and the std_dev is ≈ 0.816.
                    val mean = sum / n
                    var variance = 0.0
                    for (s in samples) {
                        variance += (s[c] - mean) * (s[c] - mean)
                    }
                    variance /= n
                    val stdDev = sqrt(variance)

                    // Calculate mean step difference for micro-jitter detection
                    var stepSum = 0.0
                    // Averages the absolute change between consecutive events. For 1, 3, 2 this is
                    // (2+1)/2 = 1.5; with a single sample the loop is skipped and the result is
                    // 0.0.
                    for (i in 1 until samples.size) {
                        stepSum += abs(samples[i][c] - samples[i - 1][c])
                    }
                    val meanStepDiff = if (n > 1) stepSum / (n - 1) else 0.0

                    channelNoise[cName] = mapOf(
                        "mean" to mean,
                        "variance" to variance,
                        "std_dev" to stdDev,
                        "min" to minV,
                        "max" to maxV,
                        "peak_to_peak" to (maxV - minV),
                        "mean_step_diff" to meanStepDiff
                    )
                }
            sampleMap["channel_noise_statistics"] = channelNoise

            // Extract applied internal bias offsets means if present (indices 3, 4, 5)
            if (channels >= 6) {
                // Reuses the means already computed for channels 3 to 5, which are the bias, drift
                // or hard-iron estimates depending on the label list passed in.
                val b1 = (channelNoise[valueNames[3]] as? Map<*, *>)?.get("mean")
                val b2 = (channelNoise[valueNames[4]] as? Map<*, *>)?.get("mean")
                val b3 = (channelNoise[valueNames[5]] as? Map<*, *>)?.get("mean")
                val biasMeans = listOf(b1, b2, b3)
                sampleMap["mems_bias_offset_vector"] = mapOf(
                    "bias_x" to biasMeans[0],
                    "bias_y" to biasMeans[1],
                    "bias_z" to biasMeans[2]
                )
            }

            // Raw timestamps reference timeline
            val rawSeries = mutableListOf<Map<String, Any>>()
            for (i in samples.indices) {
                // Keeps the first 20 events in arrival order out of up to 30 collected.
                if (i >= 20) break // Keep payload compact: at most 20 raw points
                // timestamp_ns is the event's own timestamp; 0 is used only if no timestamp exists
                // at that index.
                val item = mutableMapOf<String, Any>(
                    "timestamp_ns" to (timestamps.getOrNull(i) ?: 0L)
                )
                for (c in 0 until channels) {
                    item[valueNames[c]] = samples[i][c]
                }
                rawSeries.add(item)
            }
            sampleMap["raw_samples_series"] = rawSeries
        } else {
            // Here values is a String, not a map, so readers of this key must handle both types.
            sampleMap["values"] = "TIMEOUT_OR_NO_DATA"
        }

        return sampleMap
    }
}
