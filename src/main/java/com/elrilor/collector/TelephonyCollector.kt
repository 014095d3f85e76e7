/*
 * Reads telephony values from the platform TelephonyManager and turns each one into a FieldResult
 * carrying a key, value, status, source label and notes. collect builds the list in a fixed order,
 * and addResult sets each status from nullness alone. Each privileged read has its own try, so a
 * SecurityException becomes a PERMISSION_DENIED entry and the later reads still run. Any other
 * exception jumps to the outer catch, which appends one "telephony" ERROR entry and keeps every
 * entry gathered before it. Integer codes become labels through three when-mappers, and any
 * unlisted code falls back to a prefix plus the number.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

/**
 * Collects telephony/SIM fields.
 */
class TelephonyCollector(private val context: Context) {

    /**
     * Entries come back in read order. A failure outside the inner try blocks stops all further
     * reads, but the list still holds what was added before it.
     */
    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        try {
            // The non-null cast throws if the service lookup returns null, and the outer catch
            // then records the single "telephony" ERROR entry.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // Basic / unprivileged
            results.addResult("network_operator", tm.networkOperator, "TelephonyManager.getNetworkOperator()")
            results.addResult("network_operator_name", tm.networkOperatorName, "TelephonyManager.getNetworkOperatorName()")
            results.addResult("network_country_iso", tm.networkCountryIso, "TelephonyManager.getNetworkCountryIso()")
            // These getters return Strings, so an empty string counts as non-null and is stored
            // with status OK rather than UNAVAILABLE.
            results.addResult("sim_operator", tm.simOperator, "TelephonyManager.getSimOperator()")
            results.addResult("sim_operator_name", tm.simOperatorName, "TelephonyManager.getSimOperatorName()")
            results.addResult("sim_country_iso", tm.simCountryIso, "TelephonyManager.getSimCountryIso()")
            // simState is an Int, so the mapped label is never null and this entry is always OK;
            // for example, 5 gives "READY" and 9 gives "STATE_9".
            results.addResult("sim_state", tm.simState.let { simStateToString(it) }, "TelephonyManager.getSimState()")
            results.addResult("phone_type", tm.phoneType.let { phoneTypeToString(it) }, "TelephonyManager.getPhoneType()")
            // Read once so the label and the raw code below describe the same reading. From R on
            // the read needs READ_PHONE_STATE.
            try {
                val networkType = tm.dataNetworkType
                results.addResult("network_type", networkTypeToString(networkType), "TelephonyManager.getDataNetworkType()")
                // The label and the raw code sit side by side. For example, 13 gives "LTE" with
                // code 13, while 17 gives "TYPE_17" with code 17.
                results.addResult("network_type_code", networkType, "TelephonyManager.getDataNetworkType() raw")
            } catch (e: SecurityException) {
                // On denial only the network_type key is written, and no network_type_code entry
                // appears.
                results.add(FieldResult("network_type", null, FieldStatus.PERMISSION_DENIED,
                    "TelephonyManager.getDataNetworkType()", "Requires READ_PHONE_STATE"))
            }
            results.addResult("is_network_roaming", tm.isNetworkRoaming, "TelephonyManager.isNetworkRoaming()")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                results.addResult("carrier_id", tm.simCarrierId, "TelephonyManager.getSimCarrierId()")
                // The CharSequence is turned into a String, and a null name stays null and is
                // recorded as UNAVAILABLE.
                results.addResult("carrier_name", tm.simCarrierIdName?.toString(), "TelephonyManager.getSimCarrierIdName()")
            }

            // Privileged fields -- classify by result
            try {
                // Only slot 0 is read. A null return becomes UNAVAILABLE through addResult, while
                // a SecurityException becomes PERMISSION_DENIED.
                val imei = tm.getImei(0)
                results.addResult("imei", imei, "TelephonyManager.getImei(0)")
            } catch (e: SecurityException) {
                results.add(FieldResult("imei", null, FieldStatus.PERMISSION_DENIED,
                    "TelephonyManager.getImei()", "Requires READ_PHONE_STATE"))
            }

            try {
                // Uses the same slot-0 pattern as the IMEI read, with each outcome mapped the same
                // way.
                val meid = tm.getMeid(0)
                results.addResult("meid", meid, "TelephonyManager.getMeid(0)")
            } catch (e: SecurityException) {
                results.add(FieldResult("meid", null, FieldStatus.PERMISSION_DENIED,
                    "TelephonyManager.getMeid()", "Requires READ_PHONE_STATE"))
            }

            try {
                val line1 = tm.line1Number
                results.addResult("line1_number", line1, "TelephonyManager.getLine1Number()")
            } catch (e: SecurityException) {
                results.add(FieldResult("line1_number", null, FieldStatus.PERMISSION_DENIED,
                    "TelephonyManager.getLine1Number()", "Requires READ_PHONE_STATE"))
            }

            try {
                // Follows the same pattern: null becomes UNAVAILABLE and a SecurityException
                // becomes PERMISSION_DENIED.
                val subscriberId = tm.subscriberId
                results.addResult("subscriber_id", subscriberId, "TelephonyManager.getSubscriberId()")
            } catch (e: SecurityException) {
                results.add(FieldResult("subscriber_id", null, FieldStatus.PERMISSION_DENIED,
                    "TelephonyManager.getSubscriberId()", "Requires READ_PHONE_STATE"))
            }
        } catch (e: Exception) {
            // A null exception message leaves the notes empty.
            results.add(FieldResult("telephony", null, FieldStatus.ERROR,
                "TelephonyManager", e.message ?: ""))
        }

        return results
    }

    /**
     * The status depends only on whether value is null, and notes defaults to empty. For example,
     * addResult("x", null, "s") adds FieldResult("x", null, UNAVAILABLE, "s", "").
     */
    private fun MutableList<FieldResult>.addResult(
        key: String, value: Any?, source: String, notes: String = ""
    ) {
        add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }

    /**
     * Codes 0 to 6 get names, and anything else keeps its number, so 7 gives "STATE_7".
     */
    private fun simStateToString(state: Int): String = when (state) {
        0 -> "UNKNOWN"
        1 -> "ABSENT"
        2 -> "PIN_REQUIRED"
        3 -> "PUK_REQUIRED"
        4 -> "NETWORK_LOCKED"
        5 -> "READY"
        6 -> "NOT_READY"
        else -> "STATE_$state"
    }

    /**
     * Codes 0 to 3 get names, and for example 4 gives "TYPE_4".
     */
    private fun phoneTypeToString(type: Int): String = when (type) {
        0 -> "NONE"
        1 -> "GSM"
        2 -> "CDMA"
        3 -> "SIP"
        else -> "TYPE_$type"
    }

    /**
     * Codes 16 to 19 are not listed and fall to else, so 18 gives "TYPE_18", while 20 gives
     * "NR_5G".
     */
    private fun networkTypeToString(type: Int): String = when (type) {
        0 -> "UNKNOWN"
        1 -> "GPRS"
        2 -> "EDGE"
        3 -> "UMTS"
        4 -> "CDMA"
        5 -> "EVDO_0"
        6 -> "EVDO_A"
        7 -> "1xRTT"
        8 -> "HSDPA"
        9 -> "HSUPA"
        10 -> "HSPA"
        11 -> "IDEN"
        12 -> "EVDO_B"
        13 -> "LTE"
        14 -> "EHRPD"
        15 -> "HSPAP"
        20 -> "NR_5G"
        else -> "TYPE_$type"
    }
}
