/*
 * Records one bounded session of motion, environment, clock, battery and memory readings and
 * returns it as a single DynamicTraceData. start() clears all lists, registers one listener on
 * every listed sensor the device has, and launches a loop that polls clocks, battery and memory
 * about every 150 ms. Sensor callbacks and the loop append to shared synchronized lists until each
 * list reaches its own cap. stop() cancels the loop, unregisters the listener and copies every
 * list into the result, so it is meant to follow start().
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import com.elrilor.jni.NativeCollector
import com.elrilor.model.BarometerSample
import com.elrilor.model.BatterySample
import com.elrilor.model.ClockSample
import com.elrilor.model.DynamicTraceData
import com.elrilor.model.MemorySample
import com.elrilor.model.RotationSample
import com.elrilor.model.SensorSample
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Dynamic Trace Collector holds capped batches of sensor events, clock
 * snapshots taken via JNI, and periodic battery and memory samples.
 */
class DynamicTraceCollector(private val context: Context) {

    /**
     * The as? cast yields null when the service is absent, and every later use goes through ?. so
     * the missing service is skipped: no sensors are registered, or battery fields become 0.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    /**
     * Handle to the polling loop; it is non-null only between start() and stop(), which both use
     * it to cancel the loop.
     */
    private var job: Job? = null
    /**
     * Wall-clock time of the latest start(); stop() measures the session duration from it.
     */
    private var startTimeMs: Long = 0

    /**
     * Synchronized because the sensor callback and the Dispatchers.Default loop add to these lists
     * while stop() copies them. Caps set in onSensorChanged are 500 for accelerometer and
     * gyroscope, 100 for light and 200 for the rest.
     */
    private val accelSamples = Collections.synchronizedList(ArrayList<SensorSample>())
    private val gyroSamples = Collections.synchronizedList(ArrayList<SensorSample>())
    private val barometerSamples = Collections.synchronizedList(ArrayList<BarometerSample>())
    private val gravitySamples = Collections.synchronizedList(ArrayList<SensorSample>())
    private val linearAccelSamples = Collections.synchronizedList(ArrayList<SensorSample>())
    private val rotationSamples = Collections.synchronizedList(ArrayList<RotationSample>())
    private val magneticSamples = Collections.synchronizedList(ArrayList<SensorSample>())
    private val uncalAccelSamples = Collections.synchronizedList(ArrayList<SensorSample>())
    private val uncalGyroSamples = Collections.synchronizedList(ArrayList<SensorSample>())
    private val uncalMagSamples = Collections.synchronizedList(ArrayList<SensorSample>())
    /**
     * Light readings reuse BarometerSample because each event keeps only a timestamp and one
     * value.
     */
    private val lightSamples = Collections.synchronizedList(ArrayList<BarometerSample>())

    /**
     * Filled only by the polling loop, with caps of 30, 20 and 20. At one entry per pass and 150
     * ms per pass, battery and memory fill after about 3 s. Clock fills after at least 30 passes,
     * about 4.5 s, because a pass can add nothing.
     */
    private val clockSamples = Collections.synchronizedList(ArrayList<ClockSample>())
    private val batterySamples = Collections.synchronizedList(ArrayList<BatterySample>())
    private val memorySamples = Collections.synchronizedList(ArrayList<MemorySample>())

    /**
     * Routes each event by sensor type into its own list. Once a list is full, later events are
     * dropped, so each list keeps the earliest events of the session. A value index missing from
     * the event array is stored as 0f.
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    if (accelSamples.size < 500) {
                        // event.timestamp is the sensor event time in nanoseconds, not the
                        // wall-clock milliseconds used by the polled samples.
                        accelSamples.add(SensorSample(event.timestamp, 
                            event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f))
                    }
                }
                Sensor.TYPE_GYROSCOPE -> {
                    if (gyroSamples.size < 500) {
                        gyroSamples.add(SensorSample(event.timestamp, 
                            event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f))
                    }
                }
                Sensor.TYPE_PRESSURE -> {
                    if (barometerSamples.size < 200) {
                        barometerSamples.add(BarometerSample(event.timestamp,
                            event.values.getOrNull(0) ?: 0f))
                    }
                }
                Sensor.TYPE_GRAVITY -> {
                    if (gravitySamples.size < 200) {
                        gravitySamples.add(SensorSample(event.timestamp, 
                            event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f))
                    }
                }
                Sensor.TYPE_LINEAR_ACCELERATION -> {
                    if (linearAccelSamples.size < 200) {
                        linearAccelSamples.add(SensorSample(event.timestamp, 
                            event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f))
                    }
                }
                Sensor.TYPE_ROTATION_VECTOR -> {
                    if (rotationSamples.size < 200) {
                        // The fourth component defaults to 1f rather than 0f. For example, a
                        // three-value event is stored as (x, y, z, 1).
                        rotationSamples.add(RotationSample(event.timestamp, 
                            event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f, event.values.getOrNull(3) ?: 1f))
                    }
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    if (magneticSamples.size < 200) {
                        magneticSamples.add(SensorSample(event.timestamp, 
                            event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f))
                    }
                }
                Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> {
                    if (uncalAccelSamples.size < 200) {
                        // Indexes 3 to 5 are passed as nullable with no default, so a three-value
                        // array gives nulls there. The whole value array is also kept as a list.
                        uncalAccelSamples.add(SensorSample(event.timestamp, event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f,
                            event.values.getOrNull(3), event.values.getOrNull(4), event.values.getOrNull(5), event.values.toList()))
                    }
                }
                Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> {
                    if (uncalGyroSamples.size < 200) {
                        uncalGyroSamples.add(SensorSample(event.timestamp, event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f,
                            event.values.getOrNull(3), event.values.getOrNull(4), event.values.getOrNull(5), event.values.toList()))
                    }
                }
                Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> {
                    if (uncalMagSamples.size < 200) {
                        uncalMagSamples.add(SensorSample(event.timestamp, event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f,
                            event.values.getOrNull(3), event.values.getOrNull(4), event.values.getOrNull(5), event.values.toList()))
                    }
                }
                Sensor.TYPE_LIGHT -> {
                    if (lightSamples.size < 100) {
                        lightSamples.add(BarometerSample(event.timestamp, event.values.getOrNull(0) ?: 0f))
                    }
                }
            }
        }
        // Accuracy changes are ignored, so samples carry no accuracy level.
        override fun onAccuracyChanged(sensor: android.hardware.Sensor?, accuracy: Int) {}
    }

    fun start(scope: CoroutineScope) {
        // An earlier loop is cancelled, and every list is cleared before listeners are registered
        // and the loop starts, so a second start() never mixes samples from two sessions.
        job?.cancel()
        startTimeMs = System.currentTimeMillis()
        accelSamples.clear(); gyroSamples.clear(); barometerSamples.clear()
        gravitySamples.clear(); linearAccelSamples.clear(); rotationSamples.clear()
        magneticSamples.clear(); uncalAccelSamples.clear(); uncalGyroSamples.clear(); uncalMagSamples.clear()
        lightSamples.clear()
        clockSamples.clear(); batterySamples.clear(); memorySamples.clear()

        // Only sensor types with a default sensor get registered, and the lists of the others stay
        // empty. Every sensor shares one listener object, so stop() can remove all of them with a
        // single unregister call.
        sensorManager?.let { sm ->
            listOf(
                Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE,
                Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
                Sensor.TYPE_GYROSCOPE_UNCALIBRATED, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
                Sensor.TYPE_LIGHT
            ).forEach { sensorType ->
                sm.getDefaultSensor(sensorType)?.also { s ->
                    sm.registerListener(sensorListener, s, SensorManager.SENSOR_DELAY_FASTEST)
                }
            }
        }

        // Runs until cancelled. isActive is checked on each pass, and delay() also stops the loop
        // on cancellation.
        job = scope.launch(Dispatchers.Default) {
            while (isActive) {
                // One timestamp per pass is shared by the clock, battery and memory samples, so
                // entries from the same pass line up.
                val now = System.currentTimeMillis()

                try {
                    // Any Throwable from the native call is swallowed, including linkage errors,
                    // so one failed pass adds no clock sample but the loop goes on.
                    val rawClocks = NativeCollector.getClockSnapshot()
                    // Requires at least four entries even though only the first three are read.
                    // The last field is realNs - rawNs; for example, raw 1000 and real 1250 give
                    // 250.
                    if (rawClocks.size >= 4 && clockSamples.size < 30) {
                        val rawNs = rawClocks[0]; val realNs = rawClocks[1]; val bootNs = rawClocks[2]
                        clockSamples.add(ClockSample(now, rawNs, realNs, bootNs, realNs - rawNs))
                    }
                } catch (e: Throwable) {}

                if (batterySamples.size < 20) {
                    // Without a BatteryManager, all three values fall back to 0 and the sample is
                    // still recorded.
                    val curNow = batteryManager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: 0L
                    val cap = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
                    val chargeCounter = batteryManager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) ?: 0L
                    batterySamples.add(BatterySample(now, curNow, cap, chargeCounter))
                }

                if (memorySamples.size < 20) {
                    val rt = Runtime.getRuntime()
                    // Stores free and total heap of this runtime; used heap is totalMemory -
                    // freeMemory.
                    memorySamples.add(MemorySample(now, rt.freeMemory(), rt.totalMemory()))
                }
                
                // The pause between passes sets the roughly 150 ms polling interval, plus the time
                // each pass takes.
                delay(150L)
            }
        }
    }

    /**
     * Returns copies of every list, so a later start() clearing the lists does not change data
     * already returned.
     */
    fun stop(): DynamicTraceData {
        // Clearing job makes a repeated stop() cancel nothing.
        job?.cancel(); job = null
        // Any exception from unregistering is dropped, so stop() still builds and returns the
        // result.
        try { sensorManager?.unregisterListener(sensorListener) } catch (_: Exception) {}
        
        // Measured from the latest start() to now, in milliseconds.
        val duration = System.currentTimeMillis() - startTimeMs
        // Touch data is read from TouchKinematicsPadCollector at stop time. start() does not reset
        // it, unlike the lists of this class.
        return DynamicTraceData(
            duration_ms = duration,
            accelerometer_samples = accelSamples.toList(),
            gyroscope_samples = gyroSamples.toList(),
            clock_drift_series = clockSamples.toList(),
            battery_series = batterySamples.toList(),
            memory_jitter_series = memorySamples.toList(),
            barometer_pressure_samples = barometerSamples.toList(),
            gravity_samples = gravitySamples.toList(),
            linear_accel_samples = linearAccelSamples.toList(),
            rotation_vector_samples = rotationSamples.toList(),
            magnetic_field_samples = magneticSamples.toList(),
            uncalibrated_accel_samples = uncalAccelSamples.toList(),
            uncalibrated_gyro_samples = uncalGyroSamples.toList(),
            uncalibrated_mag_samples = uncalMagSamples.toList(),
            light_samples = lightSamples.toList(),
            touch_kinematics = TouchKinematicsPadCollector.exportKinematicsData()
        )
    }
}
