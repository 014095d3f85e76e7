/*
 * Reads a one-time battery snapshot and returns it as a list of FieldResult entries, each with a
 * key, value, status and source. The sticky battery intent supplies level, scale, status, plug
 * state, health, voltage, temperature, technology and presence. The BatteryManager service then
 * adds charge, current, energy and charging readings. The private to-string helpers turn raw codes
 * into labels. A failure keeps whatever entries were already appended.
 */
package com.elrilor.collector

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class BatteryCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        try {
            val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // With a null receiver, registerReceiver registers nothing and returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null if none exists.
            val batteryStatus = context.registerReceiver(null, intentFilter)

            // Without an intent there is no battery data, so the result is a single UNAVAILABLE
            // entry under the key battery.
            if (batteryStatus == null) {
                results.add(FieldResult("battery", null, FieldStatus.UNAVAILABLE, "Intent.ACTION_BATTERY_CHANGED", "No sticky broadcast available"))
                return results
            }

            // Missing extras read as -1, and addOk checks only for null. So the raw level, scale,
            // status, plug, health, voltage and temperature keys are stored as OK even when they
            // hold -1.
            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // The percentage is computed only when both extras are usable: level 45 with scale 100
            // gives 45.0, and level 3 with scale 4 gives 75.0. Otherwise it is null and that entry
            // becomes UNAVAILABLE.
            val batteryPct = if (level >= 0 && scale > 0) level * 100f / scale else null

            addOk(results, "battery_level_raw", level, "BatteryManager.EXTRA_LEVEL")
            addOk(results, "battery_scale", scale, "BatteryManager.EXTRA_SCALE")
            addOk(results, "battery_percentage", batteryPct?.let { "%.1f".format(it) }, "EXTRA_LEVEL / EXTRA_SCALE")

            val statusInt = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            addOk(results, "battery_status", batteryStatusToString(statusInt), "BatteryManager.EXTRA_STATUS")
            addOk(results, "battery_status_code", statusInt, "BatteryManager.EXTRA_STATUS raw")

            val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            addOk(results, "battery_plugged", pluggedToString(plugged), "BatteryManager.EXTRA_PLUGGED")
            addOk(results, "battery_plugged_code", plugged, "BatteryManager.EXTRA_PLUGGED raw")

            val health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            addOk(results, "battery_health", healthToString(health), "BatteryManager.EXTRA_HEALTH")

            val voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            addOk(results, "battery_voltage_mv", voltage, "BatteryManager.EXTRA_VOLTAGE")

            val temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
            addOk(results, "battery_temperature_tenths_c", temperature, "BatteryManager.EXTRA_TEMPERATURE")
            // Temperature arrives in tenths of a degree, so 312 becomes 31.2 and -50 becomes -5.0.
            // Only a missing extra yields null and status UNAVAILABLE.
            addOk(results, "battery_temperature_c", if (batteryStatus.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) temperature / 10.0 else null, "EXTRA_TEMPERATURE / 10")

            // Technology is the only string extra; when it is absent the value is null and the
            // entry is UNAVAILABLE.
            val technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
            addOk(results, "battery_technology", technology, "BatteryManager.EXTRA_TECHNOLOGY")

            // Presence defaults to false when the extra is missing, so false alone does not show
            // that the battery is absent.
            val present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
            addOk(results, "battery_present", present, "BatteryManager.EXTRA_PRESENT")

            // The service reads have their own try. A failure here adds one
            // battery_manager_service ERROR entry and keeps every intent-derived entry and any
            // service key recorded before it.
            try {
                val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                // The key named for design capacity holds the BATTERY_PROPERTY_CHARGE_COUNTER
                // reading.
                addOk(results, "battery_capacity_design_uah", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER), "BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER")
                addOk(results, "battery_current_now_ua", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW), "BatteryManager.BATTERY_PROPERTY_CURRENT_NOW")
                addOk(results, "battery_current_avg_ua", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE), "BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE")
                addOk(results, "battery_energy_counter_nwh", bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER), "BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER")
                addOk(results, "battery_status_from_bm", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS), "BatteryManager.BATTERY_PROPERTY_STATUS")
                addOk(results, "battery_is_charging", bm.isCharging, "BatteryManager.isCharging()")
            } catch (e: Exception) {
                results.add(FieldResult("battery_manager_service", null, FieldStatus.ERROR, "BatteryManager service", e.message ?: ""))
            }
        } catch (e: Exception) {
            // Any other exception appends a battery ERROR entry after the entries already added,
            // with an empty note when the exception has no message.
            results.add(FieldResult("battery", null, FieldStatus.ERROR, "BatteryManager", e.message ?: ""))
        }
        return results
    }

    private fun addOk(results: MutableList<FieldResult>, key: String, value: Any?, source: String, notes: String = "") {
        results.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }

    /**
     * Codes outside the five named statuses become STATUS_<n>; for example, -1 from a missing
     * extra becomes STATUS_-1.
     */
    private fun batteryStatusToString(status: Int) = when (status) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGING"
        BatteryManager.BATTERY_STATUS_DISCHARGING -> "DISCHARGING"
        BatteryManager.BATTERY_STATUS_FULL -> "FULL"
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "NOT_CHARGING"
        BatteryManager.BATTERY_STATUS_UNKNOWN -> "UNKNOWN"
        else -> "STATUS_$status"
    }

    private fun pluggedToString(plugged: Int) = when (plugged) {
        BatteryManager.BATTERY_PLUGGED_AC -> "AC"
        BatteryManager.BATTERY_PLUGGED_USB -> "USB"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
        BatteryManager.BATTERY_PLUGGED_DOCK -> "DOCK"
        // Zero is matched as a literal and labelled UNPLUGGED, while an unmatched value such as -1
        // becomes PLUGGED_-1.
        0 -> "UNPLUGGED"
        else -> "PLUGGED_$plugged"
    }

    /**
     * Unmatched health codes, including -1 from a missing extra, become HEALTH_<n>.
     */
    private fun healthToString(health: Int) = when (health) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "GOOD"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "OVERHEAT"
        BatteryManager.BATTERY_HEALTH_DEAD -> "DEAD"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "OVER_VOLTAGE"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "UNSPECIFIED_FAILURE"
        BatteryManager.BATTERY_HEALTH_COLD -> "COLD"
        BatteryManager.BATTERY_HEALTH_UNKNOWN -> "UNKNOWN"
        else -> "HEALTH_$health"
    }
}
