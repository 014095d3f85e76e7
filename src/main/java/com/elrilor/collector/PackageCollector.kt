/*
 * Summarizes the device's installed applications and system features from PackageManager as a list
 * of FieldResult entries. collect() counts the installed apps and those flagged as system, lists
 * each declared system feature name, then probes a fixed list of hardware feature names with
 * hasSystemFeature. Every value passes through addResult, which derives the status from nullness
 * alone. One try wraps the whole pass, so a failure stops it and appends a single 'packages' ERROR
 * entry after whatever was already added.
 */
package com.elrilor.collector

import android.content.Context
import android.content.pm.ApplicationInfo
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class PackageCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        try {
            val pm = context.packageManager

            // Installed packages
            val installedApps = pm.getInstalledApplications(0)
            val packageCount = installedApps.size
            // An app counts as system when its FLAG_SYSTEM bit is set, and every other app counts
            // as a user app. For 120 apps with 80 system ones, the user count is 40.
            val systemAppCount = installedApps.count { app ->
                (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            }
            addResult(results, "package_total_count", packageCount, "PackageManager.getInstalledApplications()")
            addResult(results, "package_system_count", systemAppCount, "PackageManager.getInstalledApplications() [FLAG_SYSTEM]")
            addResult(results, "package_user_count", packageCount - systemAppCount, "PackageManager.getInstalledApplications() [user apps]")

            // Available system features
            val features = pm.systemAvailableFeatures
            // Features with a null name are dropped, so the count matches the listed names rather
            // than the array length.
            val featureNames = features.mapNotNull { it.name }
            addResult(results, "system_features_count", featureNames.size, "PackageManager.getSystemAvailableFeatures()")
            addResult(results, "system_features", featureNames, "PackageManager.getSystemAvailableFeatures()")

            // Specific hardware feature availability checks
            val checkFeatures = listOf(
                "android.hardware.nfc",
                "android.hardware.fingerprint",
                "android.hardware.face",
                "android.hardware.iris",
                "android.hardware.camera",
                "android.hardware.camera.flash",
                "android.hardware.camera.front",
                "android.hardware.camera.autofocus",
                "android.hardware.bluetooth",
                "android.hardware.bluetooth_le",
                "android.hardware.usb.host",
                "android.hardware.wifi",
                "android.hardware.wifi.direct",
                "android.hardware.telephony",
                "android.hardware.telephony.gsm",
                "android.hardware.sensor.accelerometer",
                "android.hardware.sensor.gyroscope",
                "android.hardware.sensor.barometer",
                "android.hardware.sensor.compass",
                "android.hardware.sensor.stepcounter",
                "android.hardware.sensor.heartrate"
            )
            // Keys swap the 'android.hardware.' prefix for 'feature_hw_' and keep the remaining
            // dots, so 'android.hardware.camera.flash' becomes 'feature_hw_camera.flash'.
            checkFeatures.forEach { feature ->
                val fName = feature.replace("android.hardware.", "feature_hw_")
                // The result is a non-null Boolean, so addResult marks each of these entries OK
                // whether the feature is present or not.
                val has = pm.hasSystemFeature(feature)
                addResult(results, fName, has, "PackageManager.hasSystemFeature($feature)")
            }
        } catch (e: Exception) {
            results.add(FieldResult("packages", null, FieldStatus.ERROR, "PackageManager", e.message ?: ""))
        }
        return results
    }

    /**
     * Any non-null value, including 0, false or an empty list, is OK, and only null is
     * UNAVAILABLE.
     */
    private fun addResult(results: MutableList<FieldResult>, key: String, value: Any?, source: String, notes: String = "") {
        results.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }
}
