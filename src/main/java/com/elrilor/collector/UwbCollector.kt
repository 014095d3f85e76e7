/*
 * Reports UWB support as a list of FieldResult rows, each holding a key, value, status, source and
 * note. Below API 31 it returns one UNSUPPORTED row and stops. Otherwise it adds a row for the
 * hardware feature, and when the feature is present a second row saying whether the androidx UWB
 * manager class is on the classpath. An Exception replaces any further rows with one ERROR row.
 */
package com.elrilor.collector

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class UwbCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // UWB not available below API 31
            results.add(FieldResult("uwb_available", false, FieldStatus.UNSUPPORTED, "UwbManager", "Requires Android 12+"))
            return results
        }

        try {
            val pm = context.packageManager
            val hasUwb = pm.hasSystemFeature(PackageManager.FEATURE_UWB)

            // hasUwb is a non-null Boolean, so this row always gets status OK, even when the value
            // is false.
            collectOk(results, "uwb_hardware_available", hasUwb, "PackageManager.hasSystemFeature(android.hardware.uwb)")

            if (hasUwb) {
                // Check for the androidx UwbManager class via reflection
                try {
                    // The class is only loaded, never created, so this proves the library is
                    // bundled, not that UWB works.
                    Class.forName("androidx.core.uwb.UwbManager")
                    results.add(FieldResult("uwb_manager_class", "available", FieldStatus.OK, "UwbManager (reflection)", "Class found"))
                } catch (e: ClassNotFoundException) {
                    results.add(FieldResult("uwb_manager_class", null, FieldStatus.UNAVAILABLE, "UwbManager", "androidx.core.uwb not in classpath"))
                }
            }
        } catch (e: Exception) {
            // Only Exception is caught here, so an Error thrown inside escapes collect.
            results.add(FieldResult("uwb", null, FieldStatus.ERROR, "UwbManager", e.message ?: ""))
        }

        return results
    }

    /**
     * The status is OK for any non-null value, including false; only null gives UNAVAILABLE.
     */
    private fun collectOk(list: MutableList<FieldResult>, key: String, value: Any?, source: String, notes: String = "") {
        list.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }
}
