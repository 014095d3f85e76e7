/*
 * Takes a short burst of accelerometer and gyroscope readings and reduces them to per-axis
 * statistics, after recording each sensor's static properties. A single listener is registered for
 * both sensors on a private HandlerThread. It fills four lists, one of samples and one of
 * timestamps per sensor, until a CountDownLatch is released or one second passes. The listeners
 * are then removed and the thread is quit and joined, so the calling thread reads the lists only
 * after the handler thread has stopped writing them. Any throwable is caught and reported under an
 * error key, and whatever keys were already written are kept.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * HighFrequencyImuSensorCollector
 *
 * Collects high-fidelity hardware-level motion sensor signals, silicon metadata,
 * and raw dynamic inertial variations at up to 50 Hz sampling rates.
 */
class HighFrequencyImuSensorCollector(private val context: Context) {

    /**
     * Blocks the calling thread for up to about a second plus the thread join. The keys in the
     * returned map depend on which sensors exist and how far collection got before any failure.
     */
    fun collect(): Map<String, Any> {
        val data = mutableMapOf<String, Any>()

        try {
            // The safe cast yields null when the service is missing or of another type, and the
            // method then returns a map holding only the status key.
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            if (sensorManager == null) {
                data["status"] = "SENSOR_SERVICE_UNAVAILABLE"
                return data
            }

            // getDefaultSensor returns null on devices without that sensor. Each later step checks
            // for null, so a missing sensor gives an empty metadata map and no listener
            // registration.
            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

            // 1. Gather static Silicon Metadata
            val accelMeta = mutableMapOf<String, Any>()
            // The map is stored even when empty, so the metadata key is present whenever the
            // sensor service exists.
            if (accelerometer != null) {
                accelMeta["name"] = accelerometer.name
                accelMeta["vendor"] = accelerometer.vendor
                accelMeta["version"] = accelerometer.version
                accelMeta["power_ma"] = accelerometer.power
                accelMeta["resolution"] = accelerometer.resolution
                accelMeta["max_range"] = accelerometer.maximumRange
                accelMeta["min_delay_us"] = accelerometer.minDelay
            }
            data["accelerometer_silicon_metadata"] = accelMeta

            val gyroMeta = mutableMapOf<String, Any>()
            if (gyroscope != null) {
                gyroMeta["name"] = gyroscope.name
                gyroMeta["vendor"] = gyroscope.vendor
                gyroMeta["version"] = gyroscope.version
                gyroMeta["power_ma"] = gyroscope.power
                gyroMeta["resolution"] = gyroscope.resolution
                gyroMeta["max_range"] = gyroscope.maximumRange
                gyroMeta["min_delay_us"] = gyroscope.minDelay
            }
            data["gyroscope_silicon_metadata"] = gyroMeta

            // 2. High-Frequency Sampler (Requesting 50Hz: 20,000 us delay)
            val handlerThread = HandlerThread("Imu50HzSampler")
            // The thread must be started before its looper is read, because HandlerThread gives no
            // looper until it is running.
            handlerThread.start()
            // Passing this handler to registerListener makes every sensor callback run on the
            // sampler thread, not on the caller's thread.
            val handler = Handler(handlerThread.looper)

            // These are plain, unsynchronized lists. They are written only from callbacks on the
            // handler thread and read by the caller only after the join below, which orders the
            // writes before the reads.
            val accelSamples = mutableListOf<FloatArray>()
            val accelTimestamps = mutableListOf<Long>() // Nano seconds

            val gyroSamples = mutableListOf<FloatArray>()
            val gyroTimestamps = mutableListOf<Long>() // Nano seconds

            // Counting the latch down again after it reaches zero has no effect, so repeated
            // releases from later events do no harm.
            val latch = CountDownLatch(1)
            val targetSamples = 40 // 40 samples at 50 Hz = 800ms duration

            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    event ?: return
                    // The timestamp is taken when the callback runs, not from event.timestamp, so
                    // the interval statistics include delivery delay on the handler thread.
                    val now = System.nanoTime()
                    when (event.sensor.type) {
                        Sensor.TYPE_ACCELEROMETER -> {
                            // Once 40 samples are held, further events from that sensor are
                            // dropped, but they still reach the completion check below.
                            if (accelSamples.size < targetSamples) {
                                // The values array is cloned because the framework may reuse the
                                // event object and overwrite its array between callbacks.
                                accelSamples.add(event.values.clone())
                                accelTimestamps.add(now)
                            }
                        }
                        Sensor.TYPE_GYROSCOPE -> {
                            if (gyroSamples.size < targetSamples) {
                                gyroSamples.add(event.values.clone())
                                gyroTimestamps.add(now)
                            }
                        }
                    }

                    // Collection is complete when the accelerometer has 40 samples and the
                    // gyroscope has 40 or is absent. With no accelerometer this never holds, so
                    // the wait runs its full timeout and the gyroscope still collects up to 40
                    // samples.
                    if (accelSamples.size >= targetSamples && (gyroscope == null || gyroSamples.size >= targetSamples)) {
                        latch.countDown()
                    }
                }
                // Accuracy changes are ignored and do not mark samples.
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }

            // The boolean from latch.await is not checked. A timeout simply continues with however
            // many samples were buffered, possibly zero.
            try {
                // Request 50 Hz sample rate (20000 microseconds)
                if (accelerometer != null) {
                    // 20000 is the sampling period in microseconds and is only a hint. The system
                    // may deliver faster or slower, which is why the real rate is measured from
                    // the timestamps later on.
                    sensorManager.registerListener(listener, accelerometer, 20000, handler)
                }
                if (gyroscope != null) {
                    sensorManager.registerListener(listener, gyroscope, 20000, handler)
                }

                // Await completion up to 1000ms, room for the 800ms that 40 samples take
                latch.await(1000, TimeUnit.MILLISECONDS)
            } finally {
                // Clean up listeners, also when registering or the wait fails
                sensorManager.unregisterListener(listener)
                // Listeners are removed first, so no new events are posted to the looper.
                // quitSafely still runs messages already queued, and the join waits for them, so
                // the lists below are no longer being appended to.
                handlerThread.quitSafely()
                // The join must follow quitSafely, because an unquit looper loops forever and the
                // join would never return.
                handlerThread.join()
            }

            // 3. Process High-Frequency Accelerometer Dynamics
            val accelDynamics = mutableMapOf<String, Any>()
            // The count is always written, even as 0. The statistics below are written only when
            // at least one sample exists.
            accelDynamics["samples_collected"] = accelSamples.size
            if (accelSamples.isNotEmpty()) {
                // The count is converted to Double so that the means and variances use floating
                // division.
                val count = accelSamples.size.toDouble()
                
                // Mean calculation
                var sumX = 0.0
                var sumY = 0.0
                var sumZ = 0.0
                // Starting min at Float.MAX_VALUE and max at its negative means the first sample
                // replaces both. Float.MIN_VALUE would not work here, because it is the smallest
                // positive float.
                var minX = Float.MAX_VALUE
                var maxX = -Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                var maxY = -Float.MAX_VALUE
                var minZ = Float.MAX_VALUE
                var maxZ = -Float.MAX_VALUE

                // Each sample is read at indices 0, 1 and 2, so each event's values array must
                // hold at least three entries.
                for (s in accelSamples) {
                    sumX += s[0].toDouble()
                    sumY += s[1].toDouble()
                    sumZ += s[2].toDouble()
                    if (s[0] < minX) minX = s[0]
                    if (s[0] > maxX) maxX = s[0]
                    if (s[1] < minY) minY = s[1]
                    if (s[1] > maxY) maxY = s[1]
                    if (s[2] < minZ) minZ = s[2]
                    if (s[2] > maxZ) maxZ = s[2]
                }
                val meanX = sumX / count
                val meanY = sumY / count
                val meanZ = sumZ / count

                // Variance calculation
                var varX = 0.0
                var varY = 0.0
                var varZ = 0.0
                for (s in accelSamples) {
                    // This is population variance, dividing by n. For x values 1 and 3, the mean
                    // is 2 and the variance is (1 + 1) / 2 = 1.
                    varX += (s[0] - meanX).pow(2.0)
                    varY += (s[1] - meanY).pow(2.0)
                    varZ += (s[2] - meanZ).pow(2.0)
                }
                varX /= count
                varY /= count
                varZ /= count

                accelDynamics["mean_x"] = meanX
                accelDynamics["mean_y"] = meanY
                accelDynamics["mean_z"] = meanZ
                // This is the length of the mean vector. A mean of (0, 0, 9.8) gives 9.8, while
                // opposite readings averaged together shrink it.
                accelDynamics["gravity_norm"] = sqrt(meanX.pow(2.0) + meanY.pow(2.0) + meanZ.pow(2.0))

                accelDynamics["variance_x"] = varX
                accelDynamics["variance_y"] = varY
                accelDynamics["variance_z"] = varZ
                accelDynamics["std_dev_x"] = sqrt(varX)
                accelDynamics["std_dev_y"] = sqrt(varY)
                accelDynamics["std_dev_z"] = sqrt(varZ)

                accelDynamics["min_x"] = minX
                accelDynamics["max_x"] = maxX
                // Range is computed in Float from the tracked extremes and is 0 when only one
                // sample exists.
                accelDynamics["peak_to_peak_x"] = maxX - minX
                accelDynamics["min_y"] = minY
                accelDynamics["max_y"] = maxY
                accelDynamics["peak_to_peak_y"] = maxY - minY
                accelDynamics["min_z"] = minZ
                accelDynamics["max_z"] = maxZ
                accelDynamics["peak_to_peak_z"] = maxZ - minZ

                // Quantization / Step Sizes & physical characteristics
                accelDynamics["mean_step_diff_x"] = computeMeanStepDiff(accelSamples, 0)
                accelDynamics["mean_step_diff_y"] = computeMeanStepDiff(accelSamples, 1)
                accelDynamics["mean_step_diff_z"] = computeMeanStepDiff(accelSamples, 2)

                // Quantization is the smallest gap between distinct readings on an axis, found by
                // computeQuantization.
                accelDynamics["quantization_step_x"] = computeQuantization(accelSamples, 0)
                accelDynamics["quantization_step_y"] = computeQuantization(accelSamples, 1)
                accelDynamics["quantization_step_z"] = computeQuantization(accelSamples, 2)

                // Physiological Tremor (mean variance across axes)
                accelDynamics["physiological_tremor_variance"] = (varX + varY + varZ) / 3.0

                // Sampling interval accuracy / jitter
                if (accelTimestamps.size > 1) {
                    // At least two timestamps are needed, and n timestamps give n-1 intervals. For
                    // 0, 20,000,000 and 41,000,000 ns the intervals are 20 and 21 ms, with a mean
                    // of 20.5 ms and an estimate of about 48.8 Hz.
                    val dts = mutableListOf<Double>()
                    for (i in 1 until accelTimestamps.size) {
                        val diffNs = accelTimestamps[i] - accelTimestamps[i - 1]
                        dts.add(diffNs.toDouble() / 1_000_000.0) // milliseconds
                    }
                    val dtMeanMs = dts.average()
                    var dtVarMs = 0.0
                    for (d in dts) dtVarMs += (d - dtMeanMs).pow(2.0)
                    // Interval variance also divides by the count of intervals, not by the count
                    // minus one.
                    dtVarMs /= dts.size

                    accelDynamics["sampling_dt_mean_ms"] = dtMeanMs
                    accelDynamics["sampling_dt_variance_ms"] = dtVarMs
                    accelDynamics["sampling_dt_std_dev_ms"] = sqrt(dtVarMs)
                    accelDynamics["sampling_dt_min_ms"] = dts.minOrNull() ?: 0.0
                    accelDynamics["sampling_dt_max_ms"] = dts.maxOrNull() ?: 0.0
                    // A mean of zero, when all timestamps are equal, yields 0.0 instead of
                    // dividing by zero.
                    accelDynamics["estimated_frequency_hz"] = if (dtMeanMs > 0) 1000.0 / dtMeanMs else 0.0
                }

                // Include raw-level time-series signals (capped to first 20 samples)
                val rawSeries = mutableListOf<Map<String, Any>>()
                // At most the first 20 of up to 40 samples are exported, and fewer if fewer
                // arrived.
                for (i in 0 until accelSamples.size.coerceAtMost(20)) {
                    // Samples and timestamps are appended together in the listener, so index i
                    // lines up in both lists.
                    rawSeries.add(
                        mapOf(
                            "timestamp_ns" to (accelTimestamps.getOrNull(i) ?: 0L),
                            "x" to accelSamples[i][0],
                            "y" to accelSamples[i][1],
                            "z" to accelSamples[i][2]
                        )
                    )
                }
                accelDynamics["raw_samples_series"] = rawSeries
            }
            // The dynamics map is stored even when no samples arrived, holding only
            // samples_collected = 0.
            data["accelerometer_50hz_dynamics"] = accelDynamics

            // 4. Process High-Frequency Gyroscope Dynamics
            val gyroDynamics = mutableMapOf<String, Any>()
            // The gyroscope goes through the same pipeline as the accelerometer, but the means and
            // the average variance are stored under different key names.
            gyroDynamics["samples_collected"] = gyroSamples.size
            if (gyroSamples.isNotEmpty()) {
                val count = gyroSamples.size.toDouble()
                
                var sumX = 0.0
                var sumY = 0.0
                var sumZ = 0.0
                var minX = Float.MAX_VALUE
                var maxX = -Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                var maxY = -Float.MAX_VALUE
                var minZ = Float.MAX_VALUE
                var maxZ = -Float.MAX_VALUE

                for (s in gyroSamples) {
                    sumX += s[0].toDouble()
                    sumY += s[1].toDouble()
                    sumZ += s[2].toDouble()
                    if (s[0] < minX) minX = s[0]
                    if (s[0] > maxX) maxX = s[0]
                    if (s[1] < minY) minY = s[1]
                    if (s[1] > maxY) maxY = s[1]
                    if (s[2] < minZ) minZ = s[2]
                    if (s[2] > maxZ) maxZ = s[2]
                }
                val meanX = sumX / count
                val meanY = sumY / count
                val meanZ = sumZ / count

                var varX = 0.0
                var varY = 0.0
                var varZ = 0.0
                for (s in gyroSamples) {
                    varX += (s[0] - meanX).pow(2.0)
                    varY += (s[1] - meanY).pow(2.0)
                    varZ += (s[2] - meanZ).pow(2.0)
                }
                varX /= count
                varY /= count
                varZ /= count

                gyroDynamics["drift_mean_x"] = meanX
                gyroDynamics["drift_mean_y"] = meanY
                gyroDynamics["drift_mean_z"] = meanZ
                // This is the length of the mean rate vector, not the mean of per-sample speeds.
                // Readings of +1 and -1 on x average to 0, so the value is 0 even though the
                // device turned.
                gyroDynamics["angular_speed_mean"] = sqrt(meanX.pow(2.0) + meanY.pow(2.0) + meanZ.pow(2.0))

                gyroDynamics["variance_x"] = varX
                gyroDynamics["variance_y"] = varY
                gyroDynamics["variance_z"] = varZ
                gyroDynamics["std_dev_x"] = sqrt(varX)
                gyroDynamics["std_dev_y"] = sqrt(varY)
                gyroDynamics["std_dev_z"] = sqrt(varZ)

                gyroDynamics["min_x"] = minX
                gyroDynamics["max_x"] = maxX
                gyroDynamics["peak_to_peak_x"] = maxX - minX
                gyroDynamics["min_y"] = minY
                gyroDynamics["max_y"] = maxY
                gyroDynamics["peak_to_peak_y"] = maxY - minY
                gyroDynamics["min_z"] = minZ
                gyroDynamics["max_z"] = maxZ
                gyroDynamics["peak_to_peak_z"] = maxZ - minZ

                // Gyro noise profiles & sampling variance
                gyroDynamics["mean_step_diff_x"] = computeMeanStepDiff(gyroSamples, 0)
                gyroDynamics["mean_step_diff_y"] = computeMeanStepDiff(gyroSamples, 1)
                gyroDynamics["mean_step_diff_z"] = computeMeanStepDiff(gyroSamples, 2)

                gyroDynamics["quantization_step_x"] = computeQuantization(gyroSamples, 0)
                gyroDynamics["quantization_step_y"] = computeQuantization(gyroSamples, 1)
                gyroDynamics["quantization_step_z"] = computeQuantization(gyroSamples, 2)

                // This uses the same formula as the accelerometer tremor value: the average of the
                // three per-axis variances.
                gyroDynamics["gyro_noise_floor"] = (varX + varY + varZ) / 3.0

                // The interval statistics here use the same method and the same zero-interval
                // guard as the accelerometer.
                if (gyroTimestamps.size > 1) {
                    val dts = mutableListOf<Double>()
                    for (i in 1 until gyroTimestamps.size) {
                        val diffNs = gyroTimestamps[i] - gyroTimestamps[i - 1]
                        dts.add(diffNs.toDouble() / 1_000_000.0) // ms
                    }
                    val dtMeanMs = dts.average()
                    var dtVarMs = 0.0
                    for (d in dts) dtVarMs += (d - dtMeanMs).pow(2.0)
                    dtVarMs /= dts.size

                    gyroDynamics["sampling_dt_mean_ms"] = dtMeanMs
                    gyroDynamics["sampling_dt_variance_ms"] = dtVarMs
                    gyroDynamics["sampling_dt_std_dev_ms"] = sqrt(dtVarMs)
                    gyroDynamics["sampling_dt_min_ms"] = dts.minOrNull() ?: 0.0
                    gyroDynamics["sampling_dt_max_ms"] = dts.maxOrNull() ?: 0.0
                    gyroDynamics["estimated_frequency_hz"] = if (dtMeanMs > 0) 1000.0 / dtMeanMs else 0.0
                }

                val rawSeries = mutableListOf<Map<String, Any>>()
                // This is capped at 20 entries, like the accelerometer series.
                for (i in 0 until gyroSamples.size.coerceAtMost(20)) {
                    rawSeries.add(
                        mapOf(
                            "timestamp_ns" to (gyroTimestamps.getOrNull(i) ?: 0L),
                            "x" to gyroSamples[i][0],
                            "y" to gyroSamples[i][1],
                            "z" to gyroSamples[i][2]
                        )
                    )
                }
                gyroDynamics["raw_samples_series"] = rawSeries
            }
            // Reaching this line means no throwable interrupted collection, so both dynamics keys
            // are present.
            data["gyroscope_50hz_dynamics"] = gyroDynamics

        } catch (throwable: Throwable) {
            // Catching Throwable includes Errors. Keys written before the failure stay in the
            // returned map alongside this message.
            data["imu_collector_error"] = throwable.message ?: "Failed to collect IMU dynamics"
            // An interrupted wait keeps the caller's interrupt status.
            if (throwable is InterruptedException) Thread.currentThread().interrupt()
        }

        return data
    }

    /**
     * Sorts the distinct readings of one axis and returns the smallest gap between neighbours that
     * exceeds 1e-7. Readings 0.10, 0.12 and 0.16 give gaps of 0.02 and 0.04, so the result is
     * 0.02. With fewer than two distinct values there are no gaps, and the sentinel becomes 0.0.
     */
    private fun computeQuantization(samples: List<FloatArray>, axis: Int): Double {
        val values = samples.map { it[axis] }.distinct().sorted()
        var minStep = Double.MAX_VALUE
        for (i in 1 until values.size) {
            // The subtraction happens in Float before widening, so the gap carries float rounding.
            val diff = Math.abs(values[i] - values[i - 1]).toDouble()
            if (diff > 0.0000001 && diff < minStep) {
                minStep = diff
            }
        }
        return if (minStep == Double.MAX_VALUE) 0.0 else minStep
    }

    /**
     * Returns the mean absolute change between consecutive samples in arrival order. Readings 1, 3
     * and 2 give (2 + 1) / 2 = 1.5. Fewer than two samples give 0.0.
     */
    private fun computeMeanStepDiff(samples: List<FloatArray>, axis: Int): Double {
        if (samples.size < 2) return 0.0
        var sum = 0.0
        for (i in 1 until samples.size) {
            sum += Math.abs(samples[i][axis] - samples[i - 1][axis]).toDouble()
        }
        // The divisor is the number of adjacent pairs, which is always at least 1 here because of
        // the guard above.
        return sum / (samples.size - 1)
    }
}
