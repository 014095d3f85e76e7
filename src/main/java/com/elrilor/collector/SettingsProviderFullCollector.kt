/*
 * Reads every name/value row of the Global, Secure and System settings tables into three string
 * maps, returned under the keys global, secure and system. Each table goes through the same two
 * steps. First a bulk ContentResolver query runs. Then individual getString lookups run for a
 * fixed key list, but only for keys the query left out. Failures in either step are swallowed, so
 * a table whose query fails still holds whatever fallback keys resolve.
 */
package com.elrilor.collector

import android.content.Context
import android.provider.Settings

/**
 * Android Settings Providers Full Interrogation.
 *
 * Dumps all entries from Settings.Global, Settings.Secure, and Settings.System
 * using raw ContentResolver queries, and adds fixed fallback keys looked up
 * individually when the query did not return them.
 */
class SettingsProviderFullCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val results = mutableMapOf<String, Any>()
        val cr = context.contentResolver

        // 1. Settings.Global (raw query)
        val globalSettings = mutableMapOf<String, String>()
        try {
            // The projection asks for the name and value columns. If the resolver returns a null
            // cursor, the use block is skipped and the map stays empty until the fallbacks run.
            val cursor = cr.query(Settings.Global.CONTENT_URI, arrayOf("name", "value"), null, null, null)
            cursor?.use {
                val nameIdx = it.getColumnIndex("name")
                val valueIdx = it.getColumnIndex("value")
                // If either column is absent, getColumnIndex returns -1 and no rows are read at
                // all.
                if (nameIdx >= 0 && valueIdx >= 0) {
                    while (it.moveToNext()) {
                        val name = it.getString(nameIdx)
                        val value = it.getString(valueIdx)
                        if (name != null) {
                            // Null values are stored as an empty string so the map stays String to
                            // String; a later row with the same name overwrites the earlier one.
                            globalSettings[name] = value ?: ""
                        }
                    }
                }
            }
        } catch (_: Throwable) {}

        // Fallbacks for standard Global keys
        val coreGlobalKeys = listOf(
            Settings.Global.ADB_ENABLED,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
            Settings.Global.AIRPLANE_MODE_ON,
            Settings.Global.AUTO_TIME,
            Settings.Global.AUTO_TIME_ZONE,
            Settings.Global.HTTP_PROXY,
            Settings.Global.DEVICE_NAME,
            Settings.Global.WIFI_ON,
            Settings.Global.BLUETOOTH_ON,
            Settings.Global.USB_MASS_STORAGE_ENABLED,
            Settings.Global.MODE_RINGER,
            Settings.Global.DEVICE_PROVISIONED,
            "heads_up_notifications_enabled",
            "zen_mode",
            "mobile_data",
            "data_roaming",
            "install_non_market_apps"
        )

        for (key in coreGlobalKeys) {
            // Keys the query already found, even with an empty value, are not looked up again. A
            // lookup that returns null adds nothing, so that key stays absent rather than empty.
            if (!globalSettings.containsKey(key)) {
                try {
                    val v = Settings.Global.getString(cr, key)
                    if (v != null) globalSettings[key] = v
                } catch (_: Throwable) {}
            }
        }
        results["global"] = globalSettings

        // 2. Settings.Secure (raw query)
        val secureSettings = mutableMapOf<String, String>()
        try {
            // The same query and column checks as the Global table, run against the Secure table's
            // URI.
            val cursor = cr.query(Settings.Secure.CONTENT_URI, arrayOf("name", "value"), null, null, null)
            cursor?.use {
                val nameIdx = it.getColumnIndex("name")
                val valueIdx = it.getColumnIndex("value")
                if (nameIdx >= 0 && valueIdx >= 0) {
                    while (it.moveToNext()) {
                        val name = it.getString(nameIdx)
                        val value = it.getString(valueIdx)
                        if (name != null) {
                            secureSettings[name] = value ?: ""
                        }
                    }
                }
            }
        } catch (_: Throwable) {}

        // Fallbacks for standard Secure keys
        val coreSecureKeys = listOf(
            Settings.Secure.ANDROID_ID,
            Settings.Secure.INSTALL_NON_MARKET_APPS,
            Settings.Secure.LOCATION_MODE,
            Settings.Secure.DEFAULT_INPUT_METHOD,
            Settings.Secure.TTS_DEFAULT_SYNTH,
            Settings.Secure.ALLOW_MOCK_LOCATION,
            Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            Settings.Secure.ACCESSIBILITY_ENABLED,
            "lockscreen.disabled",
            "screensaver_enabled",
            "user_setup_complete",
            "input_methods_subtype_history"
        )

        for (key in coreSecureKeys) {
            // Secure fallbacks follow the Global rule: only keys absent after the query are looked
            // up, and null results are dropped.
            if (!secureSettings.containsKey(key)) {
                try {
                    val v = Settings.Secure.getString(cr, key)
                    if (v != null) secureSettings[key] = v
                } catch (_: Throwable) {}
            }
        }
        results["secure"] = secureSettings

        // 3. Settings.System (raw query)
        val systemSettings = mutableMapOf<String, String>()
        try {
            // The System table is read with the same query and column checks as the two tables
            // above.
            val cursor = cr.query(Settings.System.CONTENT_URI, arrayOf("name", "value"), null, null, null)
            cursor?.use {
                val nameIdx = it.getColumnIndex("name")
                val valueIdx = it.getColumnIndex("value")
                if (nameIdx >= 0 && valueIdx >= 0) {
                    while (it.moveToNext()) {
                        val name = it.getString(nameIdx)
                        val value = it.getString(valueIdx)
                        if (name != null) {
                            systemSettings[name] = value ?: ""
                        }
                    }
                }
            }
        } catch (_: Throwable) {}

        // Fallbacks for standard System keys
        val coreSystemKeys = listOf(
            Settings.System.SCREEN_BRIGHTNESS,
            Settings.System.SCREEN_OFF_TIMEOUT,
            Settings.System.ACCELEROMETER_ROTATION,
            Settings.System.FONT_SCALE,
            Settings.System.SOUND_EFFECTS_ENABLED,
            Settings.System.HAPTIC_FEEDBACK_ENABLED,
            Settings.System.VIBRATE_WHEN_RINGING,
            Settings.System.NOTIFICATION_SOUND,
            Settings.System.RINGTONE
        )

        for (key in coreSystemKeys) {
            // As with the other tables, a key the query returned keeps its queried value and is
            // not replaced by this lookup.
            if (!systemSettings.containsKey(key)) {
                try {
                    val v = Settings.System.getString(cr, key)
                    if (v != null) systemSettings[key] = v
                } catch (_: Throwable) {}
            }
        }
        results["system"] = systemSettings

        // The result always holds the three keys global, secure and system, and each map may be
        // empty.
        return results
    }
}
