/*
 * Builds three hardware profiles in one map: touch input devices, the barometer sensor and the
 * vibrator. Each section fills its own map inside its own catch-all, so a failure adds an error
 * key to that section while the later sections still run. The touch section combines an SDK
 * InputDevice scan with a list from NativeCollector. The returned map always holds all three
 * profile keys.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.InputDevice
import android.view.MotionEvent
import com.elrilor.jni.NativeCollector

class TouchAndForceCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()

        // 1. Touchscreen & Input Profile
        val touchProfile = mutableMapOf<String, Any?>()
        try {
            // Device ids are read once. A device that vanishes before getDevice returns null and
            // is skipped by the continue.
            val devicesIds = InputDevice.getDeviceIds()
            val touchDevicesList = mutableListOf<Map<String, Any?>>()

            for (id in devicesIds) {
                val dev = InputDevice.getDevice(id) ?: continue
                val hasTouchscreen = dev.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)
                val hasTouchpad = dev.supportsSource(InputDevice.SOURCE_TOUCHPAD)
                val hasStylus = dev.supportsSource(InputDevice.SOURCE_STYLUS)

                // Only devices reporting a touchscreen, touchpad or stylus source are recorded,
                // and all others are skipped.
                if (hasTouchscreen || hasTouchpad || hasStylus) {
                    val devMap = mutableMapOf<String, Any?>()
                    devMap["id"] = id
                    devMap["name"] = dev.name
                    devMap["descriptor"] = dev.descriptor
                    devMap["vendor_id"] = dev.vendorId
                    devMap["product_id"] = dev.productId
                    devMap["is_virtual"] = dev.isVirtual
                    devMap["is_external"] = dev.isExternal
                    // sources is stored as the raw integer bitmask.
                    devMap["sources"] = dev.sources
                    
                    devMap["has_touchscreen"] = hasTouchscreen
                    devMap["has_touchpad"] = hasTouchpad
                    devMap["has_stylus"] = hasStylus

                    // Extract Motion ranges (like pressure, major, minor, tool sizes)
                    val axes = listOf(
                        "AXIS_PRESSURE" to MotionEvent.AXIS_PRESSURE,
                        "AXIS_SIZE" to MotionEvent.AXIS_SIZE,
                        "AXIS_TOUCH_MAJOR" to MotionEvent.AXIS_TOUCH_MAJOR,
                        "AXIS_TOUCH_MINOR" to MotionEvent.AXIS_TOUCH_MINOR,
                        "AXIS_TOOL_MAJOR" to MotionEvent.AXIS_TOOL_MAJOR,
                        "AXIS_TOOL_MINOR" to MotionEvent.AXIS_TOOL_MINOR,
                        "AXIS_ORIENTATION" to MotionEvent.AXIS_ORIENTATION,
                        "AXIS_X" to MotionEvent.AXIS_X,
                        "AXIS_Y" to MotionEvent.AXIS_Y,
                        "AXIS_DISTANCE" to MotionEvent.AXIS_DISTANCE,
                        "AXIS_TILT" to MotionEvent.AXIS_TILT
                    )

                    // Axes the device does not report return a null range and are left out, so
                    // this map can be empty.
                    val motionRangesMap = mutableMapOf<String, Any>()
                    for ((axisName, axisCode) in axes) {
                        val range = dev.getMotionRange(axisCode)
                        if (range != null) {
                            motionRangesMap[axisName] = mapOf(
                                "min" to range.min,
                                "max" to range.max,
                                "range" to range.range,
                                "flat" to range.flat,
                                "fuzz" to range.fuzz,
                                "resolution" to range.resolution
                            )
                        }
                    }
                    devMap["motion_ranges"] = motionRangesMap
                    touchDevicesList.add(devMap)
                }
            }
            // If the scan throws partway through, this key is never written and the devices
            // already collected are lost, leaving only sdk_error.
            touchProfile["touch_devices_sdk"] = touchDevicesList
        } catch (e: Throwable) {
            touchProfile["sdk_error"] = e.message ?: "Touchscreen SDK scan error"
        }

        try {
            // This runs even when the SDK scan failed. Its result is stored as returned, and any
            // Throwable, Errors included, becomes native_error.
            val nativeInputs = NativeCollector.getInputDevices()
            touchProfile["native_kernel_inputs"] = nativeInputs
        } catch (e: Throwable) {
            touchProfile["native_error"] = e.message ?: "Native input error"
        }
        result["touchscreen_hardware_profile"] = touchProfile

        // 2. Force Feedback (Barometer/Pressure)
        val barometerMap = mutableMapOf<String, Any?>()
        try {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            // A null SensorManager makes this null too, which leads to has_barometer false.
            val pressSensor: Sensor? = sm?.getDefaultSensor(Sensor.TYPE_PRESSURE)
            if (pressSensor != null) {
                barometerMap["has_barometer"] = true
                barometerMap["name"] = pressSensor.name
                barometerMap["vendor"] = pressSensor.vendor
                barometerMap["version"] = pressSensor.version
                barometerMap["resolution_hpa"] = pressSensor.resolution
                barometerMap["max_range_hpa"] = pressSensor.maximumRange
                barometerMap["power_ma"] = pressSensor.power
                barometerMap["min_delay_us"] = pressSensor.minDelay
                barometerMap["max_delay_us"] = pressSensor.maxDelay
                barometerMap["is_wakeup"] = pressSensor.isWakeUpSensor
            } else {
                barometerMap["has_barometer"] = false
            }
        } catch (e: Throwable) {
            // has_barometer is also set on failure, so the key is present on every path.
            barometerMap["has_barometer"] = false
            barometerMap["error"] = e.message ?: "Barometer sensor error"
        }
        result["barometer_hardware_profile"] = barometerMap

        // 3. Haptic Feedback & Vibration Parameters
        val hapticMap = mutableMapOf<String, Any?>()
        try {
            // From S on, the default vibrator comes from VibratorManager, and a null manager or
            // vibrator leaves the map empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                val defaultVib = vm?.defaultVibrator
                if (defaultVib != null) {
                    hapticMap["has_vibrator"] = defaultVib.hasVibrator()
                    hapticMap["has_amplitude_control"] = defaultVib.hasAmplitudeControl()
                    // Each getter is read twice, and NaN readings are stored as null.
                    hapticMap["q_factor"] = if (defaultVib.qFactor.isNaN()) null else defaultVib.qFactor
                    hapticMap["resonant_frequency_hz"] = if (defaultVib.resonantFrequency.isNaN()) null else defaultVib.resonantFrequency
                    
                    // Primitive haptic effects
                    val primitives = listOf(
                        "PRIMITIVE_CLICK" to VibrationEffect.Composition.PRIMITIVE_CLICK,
                        "PRIMITIVE_THUD" to VibrationEffect.Composition.PRIMITIVE_THUD,
                        "PRIMITIVE_SPIN" to VibrationEffect.Composition.PRIMITIVE_SPIN,
                        "PRIMITIVE_QUICK_RISE" to VibrationEffect.Composition.PRIMITIVE_QUICK_RISE,
                        "PRIMITIVE_SLOW_RISE" to VibrationEffect.Composition.PRIMITIVE_SLOW_RISE,
                        "PRIMITIVE_QUICK_FALL" to VibrationEffect.Composition.PRIMITIVE_QUICK_FALL,
                        "PRIMITIVE_TICK" to VibrationEffect.Composition.PRIMITIVE_TICK,
                        "PRIMITIVE_LOW_TICK" to VibrationEffect.Composition.PRIMITIVE_LOW_TICK
                    )
                    val primSupportMap = mutableMapOf<String, Any>()
                    for ((pName, primitiveId) in primitives) {
                        // Each primitive is checked in its own call, so every entry is true or
                        // false for that single primitive.
                        primSupportMap[pName] = defaultVib.areAllPrimitivesSupported(primitiveId)
                    }
                    hapticMap["primitive_effects_supported"] = primSupportMap
                }
            } else {
                // Before S only the two basic flags are recorded, with no Q factor, resonant
                // frequency or primitive entries.
                val vib = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (vib != null) {
                    hapticMap["has_vibrator"] = vib.hasVibrator()
                    hapticMap["has_amplitude_control"] = vib.hasAmplitudeControl()
                }
            }
        } catch (e: Throwable) {
            // The error key sits alongside whatever keys were written before the failure.
            hapticMap["error"] = e.message ?: "Haptic feedback error"
        }
        result["haptic_force_feedback_profile"] = hapticMap

        return result
    }
}
