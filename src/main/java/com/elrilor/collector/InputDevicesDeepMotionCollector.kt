/*
 * Builds a snapshot of each input device the platform reports, with one map per device, and
 * returns it under two keys: a count and the list. For each id from InputDevice.getDeviceIds it
 * records identity fields, a keyboard-layout summary, a fixed hardware-key check and, when the
 * device has any, its motion axes. One try wraps the whole walk, so any throwable discards all
 * partial device data and leaves only an error entry. Nothing is kept between calls.
 */
package com.elrilor.collector

import android.content.Context
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.MotionEvent

/**
 * Enumerates exhaustive input peripheral details by interrogating InputDevice and KeyCharacterMap.
 */
class InputDevicesDeepMotionCollector(private val context: Context) {

    /**
     * Returns a fresh map on each call. On success it holds input_devices_deep_count and
     * input_devices_deep_catalog. On failure it holds only input_devices_error.
     */
    fun collect(): Map<String, Any?> {
        val results = mutableMapOf<String, Any?>()
        try {
            val deviceIds = InputDevice.getDeviceIds()
            val devicesList = mutableListOf<Map<String, Any?>>()
            
            for (id in deviceIds) {
                // A device can disappear between listing the ids and this lookup, in which case
                // getDevice returns null. Such ids are skipped, so the stored count is the number
                // of devices actually read, which can be smaller than the length of the id list.
                val device = InputDevice.getDevice(id) ?: continue
                val dMap = mutableMapOf<String, Any?>()
                
                dMap["id"] = id
                dMap["name"] = device.name
                dMap["descriptor"] = device.descriptor
                dMap["vendor_id"] = device.vendorId
                dMap["product_id"] = device.productId
                dMap["sources"] = device.sources
                dMap["is_virtual"] = device.isVirtual
                dMap["is_external"] = device.isExternal
                dMap["keyboard_type"] = device.keyboardType
                
                // Exhaustive Keyboard/KeyCharacterMap introspection
                val kcm = device.keyCharacterMap
                if (kcm != null) {
                    val kcmMap = mutableMapOf<String, Any?>()
                    // Turns the numeric keyboard type into a label. A value outside the five
                    // listed constants keeps its number, so an unlisted value of 9 becomes
                    // KEYBOARD_9.
                    val typeName = when (kcm.keyboardType) {
                        KeyCharacterMap.NUMERIC -> "NUMERIC"
                        KeyCharacterMap.PREDICTIVE -> "PREDICTIVE"
                        KeyCharacterMap.ALPHA -> "ALPHA"
                        KeyCharacterMap.FULL -> "FULL"
                        KeyCharacterMap.SPECIAL_FUNCTION -> "SPECIAL_FUNCTION"
                        else -> "KEYBOARD_${kcm.keyboardType}"
                    }
                    kcmMap["keyboard_type"] = typeName
                    kcmMap["modifier_behavior"] = kcm.modifierBehavior
                    dMap["key_character_map"] = kcmMap
                }
                
                // 6 Key Codes presence checking: Volume Up/Down(24/25), Power(26), Back(4), Home(3), Menu(82)
                val keysToTest = intArrayOf(24, 25, 26, 4, 3, 82)
                // hasKeys returns one boolean per code, in the order the codes were passed.
                // Indexes 0 to 5 below must stay aligned with keysToTest, because reordering or
                // adding codes without updating the map would mislabel the entries.
                val keysPresence = device.hasKeys(*keysToTest)
                val keyStatusMap = mapOf(
                    "has_volume_up" to keysPresence[0],
                    "has_volume_down" to keysPresence[1],
                    "has_power" to keysPresence[2],
                    "has_back" to keysPresence[3],
                    "has_home" to keysPresence[4],
                    "has_menu" to keysPresence[5]
                )
                dMap["hardware_keys_presence"] = keyStatusMap
                
                // Motion Ranges analysis
                val motionRanges = device.motionRanges
                // A device with no axes gets neither motion_ranges_count nor motion_ranges, so
                // readers must treat both keys as optional instead of expecting a count of zero.
                if (motionRanges != null && motionRanges.isNotEmpty()) {
                    val rangesList = motionRanges.map { range ->
                        mapOf(
                            "axis" to range.axis,
                            "axis_name" to MotionEvent.axisToString(range.axis),
                            "source" to range.source,
                            "min" to range.min,
                            "max" to range.max,
                            "flat" to range.flat,
                            "fuzz" to range.fuzz,
                            "resolution" to range.resolution
                        )
                    }
                    dMap["motion_ranges_count"] = rangesList.size
                    dMap["motion_ranges"] = rangesList
                }
                
                devicesList.add(dMap)
            }
            
            results["input_devices_deep_count"] = devicesList.size
            results["input_devices_deep_catalog"] = devicesList
        } catch (t: Throwable) {
            // Uses a fixed text when the throwable carries no message.
            results["input_devices_error"] = t.message ?: "Failed to query input devices"
        }
        return results
    }
}
