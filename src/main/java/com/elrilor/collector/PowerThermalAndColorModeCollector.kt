/*
 * Gathers power, thermal, display colour and vibrator-motor readings into one insertion-ordered
 * map with a nested map per section. collect() runs three independent sections, each in its own
 * try, so a failure in one does not stop the next. A failure records a section-specific error key,
 * except in the vibrator section, which is skipped silently. Fields that need newer APIs are added
 * only after a Build.VERSION.SDK_INT check, so on older devices those keys are absent rather than
 * null.
 */
package com.elrilor.collector

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.os.Vibrator
import android.view.Display

class PowerThermalAndColorModeCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()

        // 1. Power Manager Thermal and Power Saver limits
        try {
            // The as? cast gives null if the service is missing or has another type, and then the
            // whole power section is left out with no error key.
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (powerManager != null) {
                val pMap = LinkedHashMap<String, Any?>()
                pMap["is_power_save_mode"] = powerManager.isPowerSaveMode
                pMap["is_device_idle_mode"] = powerManager.isDeviceIdleMode
                pMap["is_interactive"] = powerManager.isInteractive
                pMap["is_sustained_performance_mode_supported"] = powerManager.isSustainedPerformanceModeSupported

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val thermalStatus = powerManager.currentThermalStatus
                    // Known constants map to their names, and any other value keeps its number, so
                    // 8 would become 'THERMAL_STATUS_8'.
                    val statusLabel = when (thermalStatus) {
                        PowerManager.THERMAL_STATUS_NONE -> "THERMAL_STATUS_NONE"
                        PowerManager.THERMAL_STATUS_LIGHT -> "THERMAL_STATUS_LIGHT"
                        PowerManager.THERMAL_STATUS_MODERATE -> "THERMAL_STATUS_MODERATE"
                        PowerManager.THERMAL_STATUS_SEVERE -> "THERMAL_STATUS_SEVERE"
                        PowerManager.THERMAL_STATUS_CRITICAL -> "THERMAL_STATUS_CRITICAL"
                        PowerManager.THERMAL_STATUS_EMERGENCY -> "THERMAL_STATUS_EMERGENCY"
                        PowerManager.THERMAL_STATUS_SHUTDOWN -> "THERMAL_STATUS_SHUTDOWN"
                        else -> "THERMAL_STATUS_${thermalStatus}"
                    }
                    pMap["current_thermal_status"] = statusLabel
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Stored as the raw integer mode constant, not as a label.
                    pMap["location_power_save_mode"] = powerManager.locationPowerSaveMode
                }

                result["power_and_thermal_mitigation"] = pMap
            }
        } catch (e: Throwable) {
            result["power_error"] = e.message ?: "Failed to query PowerManager"
        }

        // 2. Display Hardware Wide-Gamut / HDR color configurations
        try {
            val dMap = LinkedHashMap<String, Any?>()
            val config = context.resources.configuration

            // colorMode packs the wide-gamut and HDR settings into separate bit fields, and each
            // mask isolates one of them. A masked value matching neither YES nor NO, such as the
            // undefined setting, falls to the UNDEFINED label.
            dMap["config_wide_color_gamut"] = when(config.colorMode and Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_MASK) {
                Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_YES -> "WIDE_COLOR_GAMUT_YES"
                Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_NO -> "WIDE_COLOR_GAMUT_NO"
                else -> "WIDE_COLOR_GAMUT_UNDEFINED"
            }
            dMap["config_hdr"] = when(config.colorMode and Configuration.COLOR_MODE_HDR_MASK) {
                Configuration.COLOR_MODE_HDR_YES -> "HDR_YES"
                Configuration.COLOR_MODE_HDR_NO -> "HDR_NO"
                else -> "HDR_UNDEFINED"
            }

            // Check DisplayManager for hardware display wide-gamut support
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            // dm is null if the service is missing, and getDisplay can return null. In either case
            // only the two configuration entries are stored.
            val display = dm?.getDisplay(Display.DEFAULT_DISPLAY)
            if (display != null) {
                dMap["is_wide_color_gamut"] = display.isWideColorGamut
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // This inner try keeps a failure here from discarding the entries already in
                    // dMap, and a null colour space adds no keys.
                    try {
                        val preferredColorSpace = display.preferredWideGamutColorSpace
                        if (preferredColorSpace != null) {
                            dMap["preferred_wide_gamut_color_space_name"] = preferredColorSpace.name
                            dMap["preferred_wide_gamut_color_space_is_wide"] = preferredColorSpace.isWideGamut
                        }
                    } catch (e: Throwable) {
                    }
                }
            }

            // dMap is stored only if nothing above threw outside the inner try; otherwise only
            // 'display_color_error' is recorded for this section.
            result["display_hardware_color_modes"] = dMap
        } catch (e: Throwable) {
            result["display_color_error"] = e.message ?: "Failed to query Display color modes"
        }

        // 3. Vibrator parameters (Q Factor and Resonant Frequency - Android 13+ API 33)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Needs API 33 and a present vibrator motor. If either is missing or a call throws, no
            // vibrator key is written at all.
            try {
                val vibrator = (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                if (vibrator != null && vibrator.hasVibrator()) {
                    val vMap = LinkedHashMap<String, Any?>()
                    // Both values are read only after hasVibrator() returned true and are stored
                    // as the getters return them.
                    vMap["q_factor"] = vibrator.qFactor
                    vMap["resonant_frequency_hz"] = vibrator.resonantFrequency
                    result["vibrator_physical_motor_acoustics"] = vMap
                }
            } catch (e: Throwable) {
                // Silent skip
            }
        }

        return result
    }
}
