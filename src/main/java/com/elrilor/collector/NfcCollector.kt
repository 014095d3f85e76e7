/*
 * Reports NFC support as a flat list of FieldResult records, each carrying a key, value, status,
 * source and note. When there is no adapter, collect stops with a single UNSUPPORTED record.
 * Otherwise it appends records in a fixed order through addOkResult: adapter state, secure NFC
 * state on API 29 and later, then four package-manager feature flags. An Exception stops
 * collection and appends one ERROR record after those already gathered.
 */
package com.elrilor.collector

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcManager
import android.os.Build
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

/**
 * Collects NFC hardware availability and feature flags.
 */
class NfcCollector(private val context: Context) {

    /**
     * Returns a new list per call. Its length varies: 1 with no adapter, and 6 or 8 otherwise
     * depending on API level, plus one more if an error is recorded after that point.
     */
    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        try {
            val nfcManager = context.getSystemService(Context.NFC_SERVICE) as? NfcManager
            val adapter = nfcManager?.defaultAdapter

            // The adapter is null both when the service is missing and when the device has no NFC
            // hardware. The two cases are reported the same way.
            if (adapter == null) {
                results.add(FieldResult("nfc_available", false, FieldStatus.UNSUPPORTED,
                    "NfcManager.getDefaultAdapter()", "No NFC hardware"))
                return results
            }

            addOkResult(results, "nfc_available", true, "NfcManager.getDefaultAdapter()")
            addOkResult(results, "nfc_enabled", adapter.isEnabled, "NfcAdapter.isEnabled()")

            // Secure Element (API 29+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The secure NFC getters exist only from API 29, so on older releases these two
                // keys are absent rather than false.
                addOkResult(results, "nfc_secure_element_available", adapter.isSecureNfcSupported,
                    "NfcAdapter.isSecureNfcSupported()")
                addOkResult(results, "nfc_secure_element_enabled", adapter.isSecureNfcEnabled,
                    "NfcAdapter.isSecureNfcEnabled()")
            }

            // Feature flags
            val pm = context.packageManager
            addOkResult(results, "nfc_feature_hce",
                pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION),
                "PackageManager.hasSystemFeature(nfc.hce)")
            // The feature names below are passed as literal strings, and hasSystemFeature simply
            // returns false for any name the device does not declare.
            addOkResult(results, "nfc_feature_hcef",
                pm.hasSystemFeature("android.hardware.nfc.hcef"),
                "PackageManager.hasSystemFeature(nfc.hcef)")
            addOkResult(results, "nfc_feature_ese",
                pm.hasSystemFeature("android.hardware.nfc.ese"),
                "PackageManager.hasSystemFeature(nfc.ese)")
            addOkResult(results, "nfc_feature_uicc",
                pm.hasSystemFeature("android.hardware.nfc.uicc"),
                "PackageManager.hasSystemFeature(nfc.uicc)")

        } catch (e: Exception) {
            // The key "nfc" marks a failure of the whole collector. A null message becomes an
            // empty note.
            results.add(FieldResult("nfc", null, FieldStatus.ERROR,
                "NfcManager", e.message ?: ""))
        }
        return results
    }

    /**
     * The status is OK for any non-null value, including false, and UNAVAILABLE only for null.
     * Every call in this file passes a non-null Boolean, so each of its records gets OK.
     */
    private fun addOkResult(results: MutableList<FieldResult>, key: String,
                             value: Any?, source: String, notes: String = "") {
        results.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }
}
