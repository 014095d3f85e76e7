/*
 * Describes the input devices the system currently knows about, as FieldResult records. The
 * records are a device count, a list of attribute maps (one per device), and, for the first device
 * that reports a touchscreen source, its identity and the min, max and precision figures for its
 * touch axes. addField decides each status from whether the value is null. The whole body sits in
 * one try block: an uncaught exception keeps the records already added, appends one "input" ERROR
 * record, and ends collection. The touchscreen section fetches devices again by ID, so it can
 * disagree with the list when a device connects or disconnects in between.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.view.InputDevice
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class InputCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        try {
        // Fails into the error result if the input service is missing
        context.getSystemService(Context.INPUT_SERVICE) as InputManager
        // This ID snapshot drives the count, the per-device list and the touchscreen search. The
        // count can exceed the number of entries in input_devices when lookups fail.
        val ids = InputDevice.getDeviceIds().toList()
        addField(results, "input_device_count", ids.size, "InputDevice.getDeviceIds()")

        // Collect all devices info
        val devices = ids.mapNotNull { id ->
            try {
                // getDevice can return null for an ID that has been removed since the snapshot. A
                // null here, like any exception, drops that device silently through mapNotNull.
                val device = InputDevice.getDevice(id)
                device?.let {
                    // "sources" is the raw source bitmask. Each has_keys_* flag comes from
                    // supportsSource, which tests that every bit of the given source class is set,
                    // not just any bit.
                    val info = mutableMapOf<String, Any>(
                        "id" to id,
                        "name" to it.name,
                        "descriptor" to it.descriptor,
                        "vendor_id" to it.vendorId,
                        "product_id" to it.productId,
                        "sources" to it.sources,
                        "is_virtual" to it.isVirtual,
                        "is_external" to it.isExternal,
                        "has_keys_touchscreen" to it.supportsSource(InputDevice.SOURCE_TOUCHSCREEN),
                        "has_keys_keyboard" to it.supportsSource(InputDevice.SOURCE_KEYBOARD),
                        "has_keys_mouse" to it.supportsSource(InputDevice.SOURCE_MOUSE),
                        "has_keys_joystick" to it.supportsSource(InputDevice.SOURCE_JOYSTICK),
                        "keyboard_type" to it.keyboardType,
                        "controller_number" to it.controllerNumber
                    )
                    // getSensorManager exists only from API 31, so the flag is added only there.
                    // Only whether a sensor manager is present is recorded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        info["has_sensor_manager"] = it.sensorManager != null
                    }
                    info
                }
            } catch (_: Exception) {
                null
            }
        }
        addField(results, "input_devices", devices, "InputDevice.getDevice(id)")

        // Specific touchscreen info
        val touchscreen = ids.mapNotNull { InputDevice.getDevice(it) }
            .find { it.supportsSource(InputDevice.SOURCE_TOUCHSCREEN) }

        // Only the first touchscreen in ID order is described. With no touchscreen, none of the
        // touchscreen_* keys are added at all.
        touchscreen?.let {
            addField(results, "touchscreen_name", it.name, "InputDevice[TOUCHSCREEN].name")
            addField(results, "touchscreen_vendor_id", it.vendorId, "InputDevice[TOUCHSCREEN].vendorId")
            addField(results, "touchscreen_product_id", it.productId, "InputDevice[TOUCHSCREEN].productId")

            // Motion ranges for touchscreen axes
            val xRange = it.getMotionRange(android.view.MotionEvent.AXIS_X)
            val yRange = it.getMotionRange(android.view.MotionEvent.AXIS_Y)
            val pressureRange = it.getMotionRange(android.view.MotionEvent.AXIS_PRESSURE)
            val sizeRange = it.getMotionRange(android.view.MotionEvent.AXIS_SIZE)
            val touchMajorRange = it.getMotionRange(android.view.MotionEvent.AXIS_TOUCH_MAJOR)
            val touchMinorRange = it.getMotionRange(android.view.MotionEvent.AXIS_TOUCH_MINOR)
            val toolMajorRange = it.getMotionRange(android.view.MotionEvent.AXIS_TOOL_MAJOR)
            it.getMotionRange(android.view.MotionEvent.AXIS_TOOL_MINOR)
            val orientationRange = it.getMotionRange(android.view.MotionEvent.AXIS_ORIENTATION)

            // Ranges are rendered as "min-max". Because min can be negative, a range from -1.5 to
            // 1.5 reads "-1.5-1.5", so the text cannot be split on the first hyphen.
            addField(results, "touchscreen_x_range",
                xRange?.let { "${it.min}-${it.max}" },
                "InputDevice.getMotionRange(AXIS_X)")
            addField(results, "touchscreen_y_range",
                yRange?.let { "${it.min}-${it.max}" },
                "InputDevice.getMotionRange(AXIS_Y)")
            addField(results, "touchscreen_pressure_range",
                pressureRange?.let { "${it.min}-${it.max}" },
                "InputDevice.getMotionRange(AXIS_PRESSURE)")
            // A device without a pressure axis gets null for the range and for every derived
            // field, and each of those is recorded as UNAVAILABLE.
            addField(results, "touchscreen_pressure_min",
                pressureRange?.min, "InputDevice.getMotionRange(AXIS_PRESSURE).min")
            addField(results, "touchscreen_pressure_max",
                pressureRange?.max, "InputDevice.getMotionRange(AXIS_PRESSURE).max")
            addField(results, "touchscreen_pressure_flat",
                pressureRange?.flat, "InputDevice.getMotionRange(AXIS_PRESSURE).flat")
            addField(results, "touchscreen_pressure_fuzz",
                pressureRange?.fuzz, "InputDevice.getMotionRange(AXIS_PRESSURE).fuzz")
            addField(results, "touchscreen_pressure_resolution",
                pressureRange?.resolution, "InputDevice.getMotionRange(AXIS_PRESSURE).resolution")
            addField(results, "touchscreen_size_range",
                sizeRange?.let { "${it.min}-${it.max}" },
                "InputDevice.getMotionRange(AXIS_SIZE)")
            addField(results, "touchscreen_size_max",
                sizeRange?.max, "InputDevice.getMotionRange(AXIS_SIZE).max")
            addField(results, "touchscreen_touch_major_range",
                touchMajorRange?.let { "${it.min}-${it.max}" },
                "InputDevice.getMotionRange(AXIS_TOUCH_MAJOR)")
            addField(results, "touchscreen_touch_major_max",
                touchMajorRange?.max, "InputDevice.getMotionRange(AXIS_TOUCH_MAJOR).max")
            addField(results, "touchscreen_touch_minor_range",
                touchMinorRange?.let { "${it.min}-${it.max}" },
                "InputDevice.getMotionRange(AXIS_TOUCH_MINOR)")
            addField(results, "touchscreen_tool_major_range",
                toolMajorRange?.let { "${it.min}-${it.max}" },
                "InputDevice.getMotionRange(AXIS_TOOL_MAJOR)")
            addField(results, "touchscreen_orientation_range",
                orientationRange?.let { "${it.min}-${it.max}" },
                "InputDevice.getMotionRange(AXIS_ORIENTATION)")
            // Resolution comes from the same MotionRange objects fetched above, so a missing X or
            // Y axis also leaves these fields null.
            addField(results, "touchscreen_x_resolution",
                xRange?.resolution, "InputDevice.getMotionRange(AXIS_X).resolution")
            addField(results, "touchscreen_y_resolution",
                yRange?.resolution, "InputDevice.getMotionRange(AXIS_Y).resolution")
            addField(results, "touchscreen_is_virtual", it.isVirtual, "InputDevice[TOUCHSCREEN].isVirtual")
            addField(results, "touchscreen_descriptor", it.descriptor, "InputDevice[TOUCHSCREEN].descriptor")
        }

        } catch (e: Exception) {
            // Arguments are positional in the order key, value, status, source and notes. This
            // matches the named arguments used by addField and the other collectors.
            results.add(FieldResult("input", null, FieldStatus.ERROR, "InputManager/InputDevice", e.message ?: ""))
        }
        return results
    }

    /**
     * Only null counts as missing. Zero, false, empty strings and empty lists are all recorded as
     * OK, and notes defaults to an empty string.
     */
    private fun addField(
        results: MutableList<FieldResult>,
        key: String,
        value: Any?,
        source: String,
        notes: String = ""
    ) {
        results.add(FieldResult(key, value,
            if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE,
            source, notes))
    }
}
