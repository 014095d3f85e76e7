/*
 * Builds a list of FieldResult entries that describe the device's sensors, in three stages that
 * share one per-sensor event map. First it catalogs every sensor that SensorManager reports and
 * keeps the continuous and on-change ones. Then one listener is registered for all of those on a
 * private HandlerThread, and it fills each sensor's list with up to 40 timestamped copies of event
 * values during an 850 ms wait before being unregistered. After that, each list becomes timing,
 * per-channel and type-specific statistics, followed by last-value readings for a fixed set of
 * default sensor types and presence flags taken from getDefaultSensor.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorDirectChannel
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Holds only the Context used to get SENSOR_SERVICE; each collect call builds its own map, thread
 * and listener, so calls share no state.
 */
class SensorCollector(private val context: Context) {

    /**
     * Blocks the calling thread for about 850 ms while sensors are sampled, then returns every
     * result in the order the stages appended them.
     */
    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return results.also {
                // Without a SensorManager, the returned list holds just this one UNAVAILABLE entry
                // and no sensor work is attempted.
                results += FieldResult("sensor_service", null, FieldStatus.UNAVAILABLE, "SensorManager", "SENSOR_SERVICE unavailable")
            }

        // 1. DYNAMIC RAW SENSOR INVENTORY & HARDWARE CAPABILITIES
        val allSensors = try { sm.getSensorList(Sensor.TYPE_ALL) ?: emptyList() } catch (e: Exception) { emptyList() }
        // Three outputs come from one pass over allSensors: a catalog row for every sensor, the
        // streamable subset that is sampled later, and the sensors counted as vendor-specific.
        val sensorCatalog = mutableListOf<Map<String, Any?>>()
        val streamableSensors = mutableListOf<Sensor>()
        val vendorSensorsCount = mutableListOf<Sensor>()

        for (s in allSensors) {
            val isDirectMem = s.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_MEMORY_FILE)
            val isDirectHw = s.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_HARDWARE_BUFFER)
            val directRate = s.highestDirectReportRateLevel
            val stringType = s.stringType ?: ""
            // Reading the id is wrapped so a throwing getter records 0 instead of aborting the
            // whole catalog.
            val sensorId = runCatching { s.id }.getOrDefault(0)
            // A sensor counts as vendor-specific if its type is at or above
            // TYPE_DEVICE_PRIVATE_BASE or its string type lacks the "android.sensor." prefix, so
            // an empty string type also counts.
            val isVendor = s.type >= Sensor.TYPE_DEVICE_PRIVATE_BASE || !stringType.startsWith("android.sensor.")
            if (isVendor) vendorSensorsCount += s

            sensorCatalog += mapOf(
                "name" to s.name,
                "type" to s.type,
                "string_type" to stringType,
                "vendor" to s.vendor,
                "version" to s.version,
                "sensor_id" to sensorId,
                "resolution" to s.resolution,
                "max_range" to s.maximumRange,
                "min_delay_us" to s.minDelay,
                "max_delay_us" to s.maxDelay,
                "power_ma" to s.power,
                "is_wakeup" to s.isWakeUpSensor,
                "is_dynamic" to s.isDynamicSensor,
                "reporting_mode" to s.reportingMode,
                "reporting_mode_name" to when (s.reportingMode) {
                    Sensor.REPORTING_MODE_CONTINUOUS -> "CONTINUOUS"
                    Sensor.REPORTING_MODE_ON_CHANGE -> "ON_CHANGE"
                    Sensor.REPORTING_MODE_ONE_SHOT -> "ONE_SHOT"
                    Sensor.REPORTING_MODE_SPECIAL_TRIGGER -> "SPECIAL_TRIGGER"
                    else -> "UNKNOWN_${s.reportingMode}"
                },
                "fifo_max_event_count" to s.fifoMaxEventCount,
                "fifo_reserved_event_count" to s.fifoReservedEventCount,
                "direct_channel_mem_file" to isDirectMem,
                "direct_channel_hw_buffer" to isDirectHw,
                "highest_direct_rate_level" to directRate,
                "is_vendor_sensor" to isVendor
            )
            // One-shot and special-trigger sensors are catalogued but never sampled, so they get
            // no noise profile and no map entry.
            if (s.reportingMode == Sensor.REPORTING_MODE_CONTINUOUS || s.reportingMode == Sensor.REPORTING_MODE_ON_CHANGE) {
                streamableSensors += s
            }
        }

        results += FieldResult("sensor_list", sensorCatalog, FieldStatus.OK, "SensorManager.getSensorList(TYPE_ALL)")
        results += FieldResult("sensor_count", allSensors.size, FieldStatus.OK, "SensorManager.getSensorList(TYPE_ALL).size")
        results += FieldResult("streamable_sensor_count", streamableSensors.size, FieldStatus.OK, "Continuous + On-Change Sensors")
        results += FieldResult("oem_custom_sensor_count", vendorSensorsCount.size, FieldStatus.OK, "Vendor OEM Private Sensors")
        // The four counts above come from the catalog pass, so they are known before any sampling
        // starts.
        results += FieldResult("dynamic_sensor_discovery_supported", sm.isDynamicSensorDiscoverySupported, FieldStatus.OK, "SensorManager.isDynamicSensorDiscoverySupported")

        // 2. ROBUST CONCURRENT RAW SENSOR NOISE PROFILER
        val sensorDataMap = Collections.synchronizedMap(mutableMapOf<Sensor, MutableList<Pair<Long, FloatArray>>>())
        for (s in streamableSensors) {
            // Lists are keyed by sensor, so two sensors of one type, such as the wake-up and
            // non-wake-up accelerometers, keep their events apart. Keys are only added here,
            // before any listener exists.
            sensorDataMap[s] = mutableListOf()
        }

        // Per-sensor cap on stored samples; later events are dropped, so the series holds at most
        // the first 40 delivered.
        val targetSamplesPerSensor = 40
        // The whole sampling phase is bounded by this wait, which sets how long collect blocks.
        val sampleTimeoutMs = 850L
        val latch = CountDownLatch(1)

        // Callbacks run on this dedicated looper thread and not on the caller's, which is why the
        // lists are locked on both sides.
        val ht = HandlerThread("UniversalSensorSampler")
        ht.start()
        val handler = Handler(ht.looper)

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                // Null events are dropped without touching any list.
                event ?: return
                // Events for a sensor with no pre-created list are ignored rather than adding new
                // map keys.
                val list = sensorDataMap[event.sensor] ?: return
                // Each list is guarded by its own lock, so events for different sensors do not
                // contend with each other.
                synchronized(list) {
                    if (list.size < targetSamplesPerSensor) {
                        // The values are copied because the framework may reuse the SensorEvent
                        // object and its values array after the callback returns.
                        list += event.timestamp to event.values.copyOf()
                    }
                }
            }
            // Accuracy changes are ignored; only value events are sampled.
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

        try {
            // Register with SENSOR_DELAY_FASTEST to collect rapid high-frequency noise events
            for (s in streamableSensors) {
                try {
                    // Passing the handler routes this sensor's callbacks to the sampler thread; a
                    // failure for one sensor is swallowed so the rest still register.
                    sm.registerListener(listener, s, SensorManager.SENSOR_DELAY_FASTEST, handler)
                } catch (e: Throwable) {}
            }
            // The latch is never counted down, so this always waits for the full sampling window.
            latch.await(sampleTimeoutMs, TimeUnit.MILLISECONDS)
            // Unregistering with only the listener removes it from every sensor it was registered
            // for.
            try { sm.unregisterListener(listener) } catch (e: Throwable) {}
        } catch (e: Throwable) {
            try { sm.unregisterListener(listener) } catch (e2: Throwable) {}
            // An interrupted wait keeps the caller's interrupt status.
            if (e is InterruptedException) Thread.currentThread().interrupt()
        }
        // This runs after unregistering, so no new events are posted; quitSafely lets messages
        // already queued run before the looper stops.
        ht.quitSafely()

        // 3. DEEP DSP & NOISE ANALYSIS FOR EVERY ACTIVE SENSOR
        val detailedNoiseProfiles = mutableMapOf<String, Any?>()
        // Only sensors that delivered at least one event are counted, so this can be lower than
        // streamable_sensor_count.
        var sampledActiveCount = 0

        for (s in streamableSensors) {
            // Takes a snapshot copy, under the list's lock, so the statistics work on a fixed list.
            val events = sensorDataMap[s]?.let { synchronized(it) { it.toList() } } ?: emptyList()
            // The key joins the numeric type and the sanitized name; if two streamable sensors
            // share both, the later one's profile replaces the earlier one.
            val sensorKey = "sensor_${s.type}_${sanitizeKey(s.name)}"

            // A silent sensor still gets an entry, with a status string in place of statistics,
            // and is not counted as sampled.
            if (events.isEmpty()) {
                detailedNoiseProfiles[sensorKey] = mapOf(
                    "sensor_name" to s.name,
                    "sensor_type" to s.type,
                    "string_type" to s.stringType,
                    "vendor" to s.vendor,
                    "reporting_mode" to s.reportingMode,
                    "status" to "NO_EVENTS_DELIVERED_IN_WINDOW"
                )
                continue
            }

            sampledActiveCount++
            val nPoints = events.size

            // Compute Time-Series Metrics (Delta dT, Frequency, Jitter)
            var durationMs = 0.0
            // With only one event the duration stays 0 ms, which routes timing to the fallback
            // branch below.
            if (nPoints > 1) {
                val t0 = events.first().first
                val tn = events.last().first
                // Timestamps are in nanoseconds, so dividing by one million gives milliseconds;
                // for example, events at 0 and 195,000,000 ns span 195.0 ms.
                durationMs = (tn - t0) / 1_000_000.0
            }

            val dtStats = mutableMapOf<String, Any?>()
            dtStats["sample_count"] = nPoints
            dtStats["duration_ms"] = durationMs

            // Equal first and last timestamps also take the fallback, which avoids deriving a rate
            // from zero-length gaps.
            if (nPoints > 1 && durationMs > 0) {
                val dts = mutableListOf<Double>()
                for (i in 1 until nPoints) {
                    // Each gap is the difference between neighbouring stored events; for example,
                    // timestamps 0, 5,000,000 and 10,000,000 ns give gaps of 5.0 and 5.0 ms.
                    dts += (events[i].first - events[i - 1].first) / 1_000_000.0
                }
                val dtMean = dts.average()
                var dtVar = 0.0
                for (dt in dts) dtVar += Math.pow(dt - dtMean, 2.0)
                // This is population variance, divided by the number of gaps and not by one less;
                // the gaps 5.0 and 5.0 give a mean of 5.0 and a variance of 0.0.
                dtVar /= dts.size

                dtStats["dt_mean_ms"] = dtMean
                dtStats["dt_variance_ms"] = dtVar
                dtStats["dt_std_dev_ms"] = Math.sqrt(dtVar)
                dtStats["dt_min_ms"] = dts.minOrNull() ?: 0.0
                dtStats["dt_max_ms"] = dts.maxOrNull() ?: 0.0
                // The rate is the inverse of the mean gap; a mean gap of 5.0 ms gives 1000 / 5.0 =
                // 200 Hz.
                dtStats["estimated_rate_hz"] = if (dtMean > 0.0) 1000.0 / dtMean else 0.0
            } else {
                // Only the mean gap and the rate are set here, so the variance, min and max keys
                // are missing from such a profile.
                dtStats["dt_mean_ms"] = 0.0
                dtStats["estimated_rate_hz"] = 0.0
            }

            // Analyze each individual component channel (X, Y, Z, w, Lux, degrees, etc.)
            val nChannels = events[0].second.size
            val channelsStats = mutableListOf<Map<String, Any?>>()

            for (c in 0 until nChannels) {
                var sum = 0.0
                // The events list is not empty here, so these sentinels are always replaced by
                // real values.
                var min = Float.MAX_VALUE
                var max = -Float.MAX_VALUE

                for (e in events) {
                    val v = e.second[c]
                    sum += v
                    if (v < min) min = v
                    if (v > max) max = v
                }
                // The mean is a Double, because the Float values were summed into a Double.
                val mean = sum / nPoints

                var variance = 0.0
                var sumSq = 0.0
                for (e in events) {
                    val v = e.second[c]
                    variance += Math.pow(v - mean, 2.0)
                    sumSq += (v * v).toDouble()
                }
                // As with the gaps, this divides by n; for values 3 and -3, the mean is 0, the
                // variance 9 and the standard deviation 3.
                variance /= nPoints
                val stdDev = Math.sqrt(variance)
                // RMS comes from raw squares and not from deviations, so it includes the mean; for
                // 3 and -3 it is 3, and for 4 and 4 it is 4 while the standard deviation is 0.
                val rms = Math.sqrt(sumSq / nPoints)
                val peakToPeak = max - min

                // Noise characteristics
                var stepDiffSum = 0.0
                for (i in 1 until nPoints) {
                    val vCurr = events[i].second[c]
                    val vPrev = events[i - 1].second[c]
                    stepDiffSum += Math.abs((vCurr - vPrev).toDouble())
                }
                // This is the average absolute change between neighbouring samples; for values 1,
                // 3 and 2 it is (2 + 1) / 2 = 1.5.
                val meanStepDiff = if (nPoints > 1) stepDiffSum / (nPoints - 1) else 0.0

                // The smallest gap between sorted distinct values estimates the sensor's value
                // step; for 0.0, 0.5 and 0.6 the gaps are 0.5 and about 0.1, so the step is about
                // 0.1.
                val uniqueVals = events.map { it.second[c] }.distinct().sorted()
                var minDiff = Double.MAX_VALUE
                if (uniqueVals.size > 1) {
                    for (i in 1 until uniqueVals.size) {
                        val diff = Math.abs((uniqueVals[i] - uniqueVals[i - 1]).toDouble())
                        // Gaps of 1e-7 or less are skipped as too small to count as a step.
                        if (diff > 0.0000001 && diff < minDiff) minDiff = diff
                    }
                }
                // A channel whose samples were all equal has no gap, and its step is reported as
                // 0.0.
                val quantizationStep = if (minDiff == Double.MAX_VALUE) 0.0 else minDiff

                channelsStats += mapOf(
                    "channel_index" to c,
                    "mean" to mean,
                    "variance" to variance,
                    "std_dev" to stdDev,
                    "min" to min,
                    "max" to max,
                    "peak_to_peak" to peakToPeak,
                    "rms" to rms,
                    "mean_step_diff" to meanStepDiff,
                    "quantization_step" to quantizationStep
                )
            }

            // Capture the first 20 raw samples for this sensor
            val rawSnippet = mutableListOf<Map<String, Any?>>()
            // The series holds at most 20 samples, the earliest stored ones, out of at most 40.
            for (i in 0 until minOf(events.size, 20)) {
                rawSnippet += mapOf(
                    "timestamp_ns" to events[i].first,
                    "values" to events[i].second.toList()
                )
            }

            // Compute Physics-Informed High-Level Aggregates where applicable
            val specialMetrics = mutableMapOf<String, Any>()
            when {
                // The norm of the per-axis means is the magnitude of the average vector; means of
                // 0, 0 and 9.81 give 9.81.
                s.type == Sensor.TYPE_ACCELEROMETER || s.type == Sensor.TYPE_GRAVITY -> {
                    if (nChannels >= 3) {
                        val mx = channelsStats[0]["mean"] as? Double ?: 0.0
                        val my = channelsStats[1]["mean"] as? Double ?: 0.0
                        val mz = channelsStats[2]["mean"] as? Double ?: 0.0
                        specialMetrics["gravity_norm_mean"] = Math.sqrt(Math.pow(mx, 2.0) + Math.pow(my, 2.0) + Math.pow(mz, 2.0))
                        
                        val vx = channelsStats[0]["variance"] as? Double ?: 0.0
                        val vy = channelsStats[1]["variance"] as? Double ?: 0.0
                        val vz = channelsStats[2]["variance"] as? Double ?: 0.0
                        // This is the plain average of the three per-axis variances.
                        specialMetrics["physiological_tremor_variance"] = (vx + vy + vz) / 3.0
                    }
                }
                s.type == Sensor.TYPE_GYROSCOPE -> {
                    if (nChannels >= 3) {
                        val mx = channelsStats[0]["mean"] as? Double ?: 0.0
                        val my = channelsStats[1]["mean"] as? Double ?: 0.0
                        val mz = channelsStats[2]["mean"] as? Double ?: 0.0
                        // This is computed the same way as the gravity norm, using the gyroscope's
                        // three axis means.
                        specialMetrics["angular_speed_mean"] = Math.sqrt(Math.pow(mx, 2.0) + Math.pow(my, 2.0) + Math.pow(mz, 2.0))
                        
                        val vx = channelsStats[0]["variance"] as? Double ?: 0.0
                        val vy = channelsStats[1]["variance"] as? Double ?: 0.0
                        val vz = channelsStats[2]["variance"] as? Double ?: 0.0
                        specialMetrics["gyro_noise_floor"] = (vx + vy + vz) / 3.0
                    }
                }
                s.type == Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> {
                    if (nChannels >= 6) {
                        // For uncalibrated sensors, channels 3 to 5 carry the bias estimates, so
                        // their means are reported as the bias or drift per axis.
                        specialMetrics["factory_bias_x"] = channelsStats[3]["mean"] as Any
                        specialMetrics["factory_bias_y"] = channelsStats[4]["mean"] as Any
                        specialMetrics["factory_bias_z"] = channelsStats[5]["mean"] as Any
                    }
                }
                s.type == Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> {
                    if (nChannels >= 6) {
                        specialMetrics["gyro_drift_x"] = channelsStats[3]["mean"] as Any
                        specialMetrics["gyro_drift_y"] = channelsStats[4]["mean"] as Any
                        specialMetrics["gyro_drift_z"] = channelsStats[5]["mean"] as Any
                    }
                }
                s.type == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> {
                    if (nChannels >= 6) {
                        specialMetrics["hard_iron_bias_x"] = channelsStats[3]["mean"] as Any
                        specialMetrics["hard_iron_bias_y"] = channelsStats[4]["mean"] as Any
                        specialMetrics["hard_iron_bias_z"] = channelsStats[5]["mean"] as Any
                    }
                }
            }

            val profile = mutableMapOf<String, Any>()
            profile["sensor_name"] = s.name
            profile["sensor_type"] = s.type
            profile["string_type"] = s.stringType
            profile["vendor"] = s.vendor
            profile["version"] = s.version
            profile["resolution"] = s.resolution
            profile["power_ma"] = s.power
            profile["min_delay_us"] = s.minDelay
            profile["timing_and_rate"] = dtStats
            profile["channels_noise_statistics"] = channelsStats
            // This is the last stored event; once the 40-sample cap is reached, it is the 40th
            // event delivered, not the newest.
            profile["latest_raw_values"] = events.last().second.toList()
            if (specialMetrics.isNotEmpty()) {
                // The vector metrics key is present only for the five sensor types handled above
                // that delivered enough channels.
                profile["physical_vector_metrics"] = specialMetrics
            }
            profile["raw_noise_samples_series"] = rawSnippet

            detailedNoiseProfiles[sensorKey] = profile
        }

        // Profiles are keyed by type and name, and silent sensors appear with a status in place of
        // statistics.
        results += FieldResult("sensor_detailed_noise_profiles", detailedNoiseProfiles, FieldStatus.OK, "Concurrent Sensor Noise Profiler")
        results += FieldResult("sensors_sampled_active_count", sampledActiveCount, FieldStatus.OK, "Active Sensors with Captured Noise Events")

        // Retro-compatibility mapping for standard typed readings
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_ACCELEROMETER, "accelerometer", listOf("x", "y", "z"))
        // Each call appends either one status entry or the per-axis values of the default sensor
        // of that type, reusing the samples already stored.
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_GYROSCOPE, "gyroscope", listOf("x", "y", "z"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_MAGNETIC_FIELD, "magnetometer", listOf("x", "y", "z"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_LIGHT, "light_sensor", listOf("lux"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_PRESSURE, "barometer", listOf("hpa"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_PROXIMITY, "proximity", listOf("cm"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_GRAVITY, "gravity", listOf("x", "y", "z"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_LINEAR_ACCELERATION, "linear_accel", listOf("x", "y", "z"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_ROTATION_VECTOR, "rotation_vector", listOf("x", "y", "z", "cos_half_theta"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_GAME_ROTATION_VECTOR, "game_rotation_vector", listOf("x", "y", "z", "cos_half_theta"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, "geomagnetic_rotation_vector", listOf("x", "y", "z", "cos_half_theta"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_ACCELEROMETER_UNCALIBRATED, "accel_uncalibrated", listOf("x", "y", "z", "bias_x", "bias_y", "bias_z"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_GYROSCOPE_UNCALIBRATED, "gyro_uncalibrated", listOf("x", "y", "z", "drift_x", "drift_y", "drift_z"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, "mag_uncalibrated", listOf("x", "y", "z", "bias_x", "bias_y", "bias_z"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_AMBIENT_TEMPERATURE, "ambient_temperature", listOf("celsius"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_RELATIVE_HUMIDITY, "relative_humidity", listOf("pct"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_STEP_COUNTER, "step_counter", listOf("steps"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_HEART_RATE, "heart_rate", listOf("bpm"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_STATIONARY_DETECT, "stationary_detect", listOf("is_stationary"))
        extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_MOTION_DETECT, "motion_detect", listOf("is_moving"))
        // These two types are looked up only on Android R and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_HINGE_ANGLE, "hinge_angle", listOf("angle_deg"))
            extractLegacySample(sensorDataMap, results, sm, Sensor.TYPE_HEADING, "heading", listOf("degrees", "accuracy"))
        }

        // Emit standard boolean presence flag metadata
        val sensorTypes = mapOf(
            "has_accelerometer" to Sensor.TYPE_ACCELEROMETER,
            "has_gyroscope" to Sensor.TYPE_GYROSCOPE,
            "has_magnetometer" to Sensor.TYPE_MAGNETIC_FIELD,
            "has_barometer" to Sensor.TYPE_PRESSURE,
            "has_proximity" to Sensor.TYPE_PROXIMITY,
            "has_light" to Sensor.TYPE_LIGHT,
            "has_gravity" to Sensor.TYPE_GRAVITY,
            "has_linear_acceleration" to Sensor.TYPE_LINEAR_ACCELERATION,
            "has_rotation_vector" to Sensor.TYPE_ROTATION_VECTOR,
            "has_game_rotation_vector" to Sensor.TYPE_GAME_ROTATION_VECTOR,
            "has_geomagnetic_rotation_vector" to Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
            "has_step_counter" to Sensor.TYPE_STEP_COUNTER,
            "has_step_detector" to Sensor.TYPE_STEP_DETECTOR,
            "has_significant_motion" to Sensor.TYPE_SIGNIFICANT_MOTION,
            "has_heart_rate" to Sensor.TYPE_HEART_RATE,
            "has_ambient_temperature" to Sensor.TYPE_AMBIENT_TEMPERATURE,
            "has_relative_humidity" to Sensor.TYPE_RELATIVE_HUMIDITY,
            "has_accel_uncalibrated" to Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
            "has_gyro_uncalibrated" to Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
            "has_mag_uncalibrated" to Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
            "has_stationary_detect" to Sensor.TYPE_STATIONARY_DETECT,
            "has_motion_detect" to Sensor.TYPE_MOTION_DETECT,
            "has_heart_beat" to Sensor.TYPE_HEART_BEAT,
            "has_low_latency_offbody" to Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT,
            "has_pose_6dof" to Sensor.TYPE_POSE_6DOF
        )
        // Each present default sensor adds five results (the flag plus four details), and each
        // absent one adds only the false flag.
        for ((key, type) in sensorTypes) {
            val s = sm.getDefaultSensor(type)
            // The source string carries the numeric type constant, not a readable name.
            results += FieldResult(key, s != null, FieldStatus.OK, "SensorManager.getDefaultSensor($type)")
            if (s != null) {
                results += FieldResult("${key}_name", s.name, FieldStatus.OK, "Sensor.name")
                results += FieldResult("${key}_vendor", s.vendor, FieldStatus.OK, "Sensor.vendor")
                results += FieldResult("${key}_version", s.version, FieldStatus.OK, "Sensor.version")
                results += FieldResult("${key}_power_ma", s.power, FieldStatus.OK, "Sensor.power")
            }
        }

        // Results come out in stage order: catalog counts, noise profiles, legacy samples and then
        // presence flags.
        return results
    }

    /**
     * Looks up the default sensor of the given type in the shared map and writes either a status
     * entry or one result per named axis from its last stored event.
     */
    private fun extractLegacySample(sensorDataMap: Map<Sensor, List<Pair<Long, FloatArray>>>, results: MutableList<FieldResult>, sm: SensorManager, sensorType: Int, prefix: String, axisNames: List<String>) {
        // The legacy sample is the default sensor's of that type.
        val events = sensorDataMap[sm.getDefaultSensor(sensorType)]
        if (events.isNullOrEmpty()) {
            // A missing default sensor is UNSUPPORTED; a present one with no list (not continuous
            // or on-change) or with an empty list is UNAVAILABLE.
            if (sm.getDefaultSensor(sensorType) == null) {
                results += FieldResult("${prefix}_sample", null, FieldStatus.UNSUPPORTED, "SensorManager.getDefaultSensor($sensorType)", "Not available")
            } else {
                results += FieldResult("${prefix}_sample", null, FieldStatus.UNAVAILABLE, "SensorManager type=$sensorType", "No events emitted in capture window")
            }
            return
        }
        val last = events.last().second
        // Names past the event's length are skipped, and values past the named axes are not
        // emitted.
        axisNames.forEachIndexed { i, axisName ->
            if (i < last.size) {
                results += FieldResult("${prefix}_${axisName}", last[i], FieldStatus.OK, "SensorEvent type=$sensorType axis=$axisName")
            }
        }
        // This records the length of the last event's value array, not the number of events.
        results += FieldResult("${prefix}_sample_count", last.size, FieldStatus.OK, "SensorEvent.values.size")
    }

    private fun sanitizeKey(name: String): String {
        // Lowercases the name, replaces each character outside a to z, digits and underscore with
        // "_", and trims outer underscores; "LSM6DSO Gyro (wake)" becomes "lsm6dso_gyro__wake".
        return name.lowercase().replace(Regex("[^a-z0-9_]"), "_").trim('_')
    }
}
