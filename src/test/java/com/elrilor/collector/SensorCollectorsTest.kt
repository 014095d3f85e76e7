package com.elrilor.collector

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorCollectorsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private fun accelerometer(name: String) =
        ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(it).setName(name); shadowOf(sm).addSensor(it) }

    @Test
    fun twoSensorsOfOneTypeKeepTheirOwnEvents() {
        val first = accelerometer("first")
        val second = accelerometer("second")
        // Events come only from the default one, which the legacy sample also reads.
        val pushed = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        val quiet = if (pushed === first) second else first
        val event = SensorEventBuilder.newBuilder().setSensor(pushed).setValues(floatArrayOf(1f, 2f, 3f)).setTimestamp(7L).build()
        var pushing = true
        val pusher = Thread {
            while (pushing) {
                // The shadow walks its listener map unlocked while the collector registers.
                try { shadowOf(sm).sendSensorEventToListeners(event, pushed) } catch (_: ConcurrentModificationException) {}
                Thread.sleep(5)
            }
        }.apply { start() }
        val results = try { SensorCollector(app).collect() } finally { pushing = false; pusher.join() }

        @Suppress("UNCHECKED_CAST")
        val profiles = results.single { it.key == "sensor_detailed_noise_profiles" }.value as Map<String, Map<String, Any?>>
        assertTrue(profiles.getValue("sensor_1_${pushed.name}").containsKey("timing_and_rate"))
        assertEquals("NO_EVENTS_DELIVERED_IN_WINDOW", profiles.getValue("sensor_1_${quiet.name}")["status"])
        assertEquals(1, results.single { it.key == "sensors_sampled_active_count" }.value)
        assertEquals(2f, results.single { it.key == "accelerometer_y" }.value)
    }

    @Test
    fun interruptedWaitsReleaseTheSensorsAndKeepTheInterrupt() {
        accelerometer("only")
        Thread.currentThread().interrupt()
        val imu = HighFrequencyImuSensorCollector(app).collect()
        assertTrue(Thread.interrupted())
        assertTrue(imu.containsKey("imu_collector_error"))
        assertTrue(shadowOf(sm).listeners.isEmpty())
        assertFalse(Thread.getAllStackTraces().keys.any { it.name == "Imu50HzSampler" })

        Thread.currentThread().interrupt()
        SensorCollector(app).collect()
        assertTrue(Thread.interrupted())
        assertTrue(shadowOf(sm).listeners.isEmpty())
    }
}
