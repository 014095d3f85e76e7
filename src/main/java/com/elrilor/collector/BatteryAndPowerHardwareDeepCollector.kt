/*
 * Reads battery gauge properties from BatteryManager and power, idle and thermal state from
 * PowerManager into one map. The two sections sit in separate try blocks, so a failure in the
 * battery part records battery_micro_error and still lets the power part run. A section whose
 * service is missing adds neither a map nor an error key.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build

class BatteryAndPowerHardwareDeepCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val results = mutableMapOf<String, Any?>()

        // 1. Battery Hardware Micro-properties
        try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager
            if (batteryManager != null) {
                val bMap = mutableMapOf<String, Any?>()
                // Integer properties are stored exactly as returned, with no filtering for
                // unsupported values, unlike the energy counter below.
                bMap["property_charge_counter_uah"] = batteryManager.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                bMap["property_current_now_ua"] = batteryManager.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                bMap["property_current_average_ua"] = batteryManager.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
                bMap["property_capacity_percent"] = batteryManager.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
                bMap["property_status"] = batteryManager.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_STATUS)

                val energyCounter = batteryManager.getLongProperty(android.os.BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
                // BatteryManager returns Long.MIN_VALUE when the energy counter is unsupported, so
                // the key is left out in that case.
                if (energyCounter != Long.MIN_VALUE) {
                    bMap["property_energy_counter_nwh"] = energyCounter
                }

                bMap["is_charging"] = batteryManager.isCharging
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        // Called only on API 28 and up. Any exception here just omits the key.
                        bMap["charge_time_remaining_ms"] = batteryManager.computeChargeTimeRemaining()
                    } catch (_: Throwable) {}
                }
                results["battery_hardware_micro_properties"] = bMap
            }
        } catch (e: Throwable) {
            results["battery_micro_error"] = e.message ?: "Failed"
        }

        // 2. Power Control Manager Detailed Modes & States
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? android.os.PowerManager
            if (powerManager != null) {
                val pMap = mutableMapOf<String, Any?>()
                pMap["is_interactive"] = powerManager.isInteractive
                pMap["is_power_save_mode"] = powerManager.isPowerSaveMode
                pMap["is_device_idle_mode"] = powerManager.isDeviceIdleMode
                // Checks the exemption for this app's own package, not for the device as a whole.
                pMap["is_ignoring_battery_optimizations"] = powerManager.isIgnoringBatteryOptimizations(context.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        // Asks for the thermal headroom forecast 30 seconds ahead. It runs only on
                        // API 30 and up, and a throw omits the key.
                        pMap["thermal_headroom_30s"] = powerManager.getThermalHeadroom(30)
                    } catch (_: Throwable) {}
                }
                results["power_manager_deep_states"] = pMap
            }
        } catch (e: Throwable) {
            results["power_states_error"] = e.message ?: "Failed"
        }

        return results
    }
}
