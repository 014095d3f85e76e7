/*
 * Builds an ordered list of FieldResult records covering device identifiers and identity-related
 * system settings. Every read is guarded so that a problem becomes a record, not an exception: a
 * null value gives UNAVAILABLE, a SecurityException on the serial gives PERMISSION_DENIED, and
 * other exceptions give ERROR. The GSF ID section is the exception to these rules, since any
 * failure there is reported as UNAVAILABLE. The GSF ID comes from a content provider query and is
 * converted from decimal text to hex. The advertising ID is always appended as UNSUPPORTED, and no
 * lookup is made for it.
 */
package com.elrilor.collector

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

/**
 * Collects device identifiers, the Google-assigned GSF ID and identity-related settings.
 * The advertising ID is reported as unsupported.
 */
class IdentityCollector(private val context: Context) {

    /**
     * The result does not always hold one record per key. No gsf_id record is added when the
     * provider's cursor has no row or fewer than two columns. The Android ID appears twice, as
     * android_id and as secure_android_id.
     */
    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        // --- Android ID (Settings.Secure) ---
        try {
            // getString returns null when the setting has no value. That null becomes an
            // UNAVAILABLE record instead of an error.
            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            results += FieldResult(
                key = "android_id",
                value = id,
                status = if (id != null) FieldStatus.OK else FieldStatus.UNAVAILABLE,
                source = "Settings.Secure.ANDROID_ID",
                notes = "Scoped per (signing key, user, device) since Android 8"
            )
        } catch (e: Exception) {
            results += FieldResult(
                key = "android_id", value = null,
                status = FieldStatus.ERROR, source = "Settings.Secure.ANDROID_ID",
                notes = e.message ?: ""
            )
        }

        // --- Build serial ---
        try {
            // Build.getSerial throws SecurityException when the caller lacks the needed
            // permission. The first catch below turns that into PERMISSION_DENIED.
            results += FieldResult(
                key = "build_serial", value = Build.getSerial(),
                status = FieldStatus.OK, source = "Build.getSerial()"
            )
        } catch (e: SecurityException) {
            // This catch must stay ahead of the generic Exception catch. Kotlin uses the first
            // matching clause, so reversing the two would report a denied permission as ERROR.
            results += FieldResult(
                key = "build_serial", value = null,
                status = FieldStatus.PERMISSION_DENIED,
                source = "Build.getSerial()",
                notes = "Requires READ_PHONE_STATE on Android 10+"
            )
        } catch (e: Exception) {
            results += FieldResult(
                key = "build_serial", value = null,
                status = FieldStatus.ERROR, source = "Build.getSerial()",
                notes = e.message ?: ""
            )
        }

        // --- GSF ID (Google Services Framework) ---
        try {
            // The query passes no projection and no selection, only the single selection argument
            // "android_id". The matching value is expected in column 1 of the first row.
            val cursor = context.contentResolver.query(
                Uri.parse("content://com.google.android.gsf.gservices"),
                null, null, arrayOf("android_id"), null
            )
            // A null cursor means the provider could not be resolved on this device. It is
            // recorded as UNAVAILABLE with a note.
            if (cursor == null) {
                results += FieldResult(
                    key = "gsf_id", value = null,
                    status = FieldStatus.UNAVAILABLE,
                    source = "ContentResolver: com.google.android.gsf.gservices",
                    notes = "Google Play Services not available"
                )
            } else {
                // The use block closes the cursor even when reading or parsing throws.
                cursor.use {
                    // When this check fails, nothing is added for gsf_id. The key is then missing
                    // from the results, not marked unavailable.
                    if (it.moveToFirst() && it.columnCount >= 2) {
                        val rawVal = it.getString(1)
                        // Shown as unsigned upper-case hex; the raw value is kept if it is not a number
                        val hex = rawVal?.let { v ->
                            try {
                                // Parses the value as a signed decimal long and prints it as
                                // unsigned hex. For example, "255" becomes "ff" and then "FF",
                                // while "-1" becomes "FFFFFFFFFFFFFFFF". Text that is not a number
                                // is kept unchanged.
                                java.lang.Long.toHexString(java.lang.Long.parseLong(v)).uppercase()
                            } catch (_: Exception) { v }
                        }
                        results += FieldResult(
                            key = "gsf_id", value = hex,
                            status = FieldStatus.OK,
                            source = "ContentResolver: com.google.android.gsf.gservices"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception in the GSF section, including a SecurityException from the query, is
            // reported as UNAVAILABLE rather than ERROR, unlike the other fields.
            results += FieldResult(
                key = "gsf_id", value = null,
                status = FieldStatus.UNAVAILABLE,
                source = "ContentResolver: com.google.android.gsf.gservices",
                notes = e.message ?: ""
            )
        }

        // --- Settings.Secure identity-related keys ---
        val secureSettings = mapOf(
            "secure_android_id" to Settings.Secure.ANDROID_ID,
            "secure_bluetooth_name" to "bluetooth_name",
            "secure_wifi_watchdog_on" to "wifi_watchdog_on",
            "secure_location_providers" to "location_providers_allowed"
        )
        // mapOf keeps insertion order, so these records appear in the order declared above. Each
        // key has its own try, so one failing setting does not hide the others.
        for ((fieldKey, settingKey) in secureSettings) {
            try {
                val v = Settings.Secure.getString(context.contentResolver, settingKey)
                results += FieldResult(
                    key = fieldKey, value = v,
                    status = if (v != null) FieldStatus.OK else FieldStatus.UNAVAILABLE,
                    source = "Settings.Secure.$settingKey"
                )
            } catch (e: Exception) {
                results += FieldResult(
                    key = fieldKey, value = null,
                    status = FieldStatus.ERROR,
                    source = "Settings.Secure.$settingKey", notes = e.message ?: ""
                )
            }
        }

        // --- Settings.Global identity-related keys ---
        val globalSettings = mapOf(
            "global_device_name" to "device_name",
            "global_bluetooth_on" to "bluetooth_on",
            "global_airplane_mode_on" to "airplane_mode_on",
            "global_wifi_on" to "wifi_on",
            "global_mobile_data" to "mobile_data"
        )
        // This follows the same pattern as the Secure loop but reads from Settings.Global. A null
        // value becomes UNAVAILABLE and an exception becomes ERROR, each with the setting name in
        // source.
        for ((fieldKey, settingKey) in globalSettings) {
            try {
                val v = Settings.Global.getString(context.contentResolver, settingKey)
                results += FieldResult(
                    key = fieldKey, value = v,
                    status = if (v != null) FieldStatus.OK else FieldStatus.UNAVAILABLE,
                    source = "Settings.Global.$settingKey"
                )
            } catch (e: Exception) {
                results += FieldResult(
                    key = fieldKey, value = null,
                    status = FieldStatus.ERROR,
                    source = "Settings.Global.$settingKey", notes = e.message ?: ""
                )
            }
        }

        // --- Advertising ID: reported as unsupported ---
        results += FieldResult(
            key = "advertising_id", value = null,
            status = FieldStatus.UNSUPPORTED,
            source = "AdvertisingIdClient",
            notes = "Not collected: requires Google Play Services async call. " +
                    "Collect manually if needed."
        )

        // The advertising ID record is appended last and unconditionally, so it is always the
        // final entry.
        return results
    }
}
