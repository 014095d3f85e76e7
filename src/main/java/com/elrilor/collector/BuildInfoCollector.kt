/*
 * Gathers the device's build identity and OS version values from android.os.Build into FieldResult
 * entries, needing no Context. A fixed set of named fields comes first, followed by every readable
 * public field found by reflection. Reflected entries repeat many fixed ones under a
 * build_reflect_ prefix, always as strings.
 */
package com.elrilor.collector

import android.os.Build

import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class BuildInfoCollector {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        addField(results, "brand", Build.BRAND, "Build.BRAND")
        addField(results, "manufacturer", Build.MANUFACTURER, "Build.MANUFACTURER")
        addField(results, "model", Build.MODEL, "Build.MODEL")
        addField(results, "device", Build.DEVICE, "Build.DEVICE")
        addField(results, "product", Build.PRODUCT, "Build.PRODUCT")
        addField(results, "board", Build.BOARD, "Build.BOARD")
        addField(results, "hardware", Build.HARDWARE, "Build.HARDWARE")
        addField(results, "display", Build.DISPLAY, "Build.DISPLAY")
        addField(results, "id", Build.ID, "Build.ID")
        addField(results, "host", Build.HOST, "Build.HOST")
        addField(results, "fingerprint", Build.FINGERPRINT, "Build.FINGERPRINT")
        addField(results, "tags", Build.TAGS, "Build.TAGS")
        addField(results, "type", Build.TYPE, "Build.TYPE")
        addField(results, "bootloader", Build.BOOTLOADER, "Build.BOOTLOADER")
        // getRadioVersion can return null, which addField records as UNAVAILABLE.
        addField(results, "radio_baseband", Build.getRadioVersion(), "Build.getRadioVersion()")
        // ABI arrays are stored as lists. The reflection pass below skips arrays, so these are the
        // only ABI entries.
        addField(results, "supported_abis", Build.SUPPORTED_ABIS.toList(), "Build.SUPPORTED_ABIS")
        addField(results, "supported_32_bit_abis", Build.SUPPORTED_32_BIT_ABIS.toList(), "Build.SUPPORTED_32_BIT_ABIS")
        addField(results, "supported_64_bit_abis", Build.SUPPORTED_64_BIT_ABIS.toList(), "Build.SUPPORTED_64_BIT_ABIS")
        addField(results, "version_release", Build.VERSION.RELEASE, "Build.VERSION.RELEASE")
        addField(results, "version_sdk_int", Build.VERSION.SDK_INT, "Build.VERSION.SDK_INT")
        addField(results, "version_codename", Build.VERSION.CODENAME, "Build.VERSION.CODENAME")
        addField(results, "version_incremental", Build.VERSION.INCREMENTAL, "Build.VERSION.INCREMENTAL")
        addField(results, "version_security_patch", Build.VERSION.SECURITY_PATCH, "Build.VERSION.SECURITY_PATCH")
        addField(results, "version_base_os", Build.VERSION.BASE_OS, "Build.VERSION.BASE_OS")
        addField(results, "version_preview_sdk_int", Build.VERSION.PREVIEW_SDK_INT, "Build.VERSION.PREVIEW_SDK_INT")

        val buildFields = mutableMapOf<String, String>()
        try {
            // Each public field is read with a null receiver, which succeeds for static fields; a
            // field that throws is silently dropped. Null values and arrays are skipped. The rest
            // are stored by toString under a lowercased name, so MODEL becomes
            // build_reflect_model.
            Build::class.java.fields.forEach { field ->
                try {
                    field.isAccessible = true
                    val v = field.get(null)
                    if (v != null && v !is Array<*>) {
                        buildFields["build_reflect_${field.name.lowercase()}"] = v.toString()
                    }
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {}
        // The map keeps insertion order, so reflected entries follow the order the reflection call
        // returned. Nulls were filtered out, so each of these entries is OK.
        buildFields.forEach { (k, v) -> addField(results, k, v, "Build (reflection)") }

        return results
    }

    private fun addField(results: MutableList<FieldResult>, key: String, value: Any?, source: String, notes: String = "") {
        results.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }
}
