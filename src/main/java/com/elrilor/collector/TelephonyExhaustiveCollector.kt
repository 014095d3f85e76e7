/*
 * Gathers a snapshot of TelephonyManager state into a nested map. collect returns "status" when
 * the service is missing, "telephony_hardware_profile" holding all readings on success, or
 * "telephony_exhaustive_error" if an ungated read throws. State codes are matched against
 * TelephonyManager constants to build names, and unmatched codes keep a prefix plus the number.
 * Version-gated reads have their own catch-all, so a failure there just leaves those keys out.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

class TelephonyExhaustiveCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        try {
            // The as? cast yields null instead of throwing, so a missing service is reported
            // through the status key.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm == null) {
                result["status"] = "TELEPHONY_UNAVAILABLE"
                return result
            }

            // tMap is attached to result only at the end, so a throw in any ungated read discards
            // every value gathered so far, leaving only the error key.
            val tMap = mutableMapOf<String, Any?>()

            // Phone Type
            val phoneType = when (tm.phoneType) {
                TelephonyManager.PHONE_TYPE_NONE -> "PHONE_TYPE_NONE"
                TelephonyManager.PHONE_TYPE_GSM -> "PHONE_TYPE_GSM"
                TelephonyManager.PHONE_TYPE_CDMA -> "PHONE_TYPE_CDMA"
                TelephonyManager.PHONE_TYPE_SIP -> "PHONE_TYPE_SIP"
                else -> "TYPE_${tm.phoneType}"
            }
            tMap["phone_type"] = phoneType

            // Sim State
            val simState = when (tm.simState) {
                TelephonyManager.SIM_STATE_UNKNOWN -> "SIM_STATE_UNKNOWN"
                TelephonyManager.SIM_STATE_ABSENT -> "SIM_STATE_ABSENT"
                TelephonyManager.SIM_STATE_PIN_REQUIRED -> "SIM_STATE_PIN_REQUIRED"
                TelephonyManager.SIM_STATE_PUK_REQUIRED -> "SIM_STATE_PUK_REQUIRED"
                TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "SIM_STATE_NETWORK_LOCKED"
                TelephonyManager.SIM_STATE_READY -> "SIM_STATE_READY"
                else -> "STATE_${tm.simState}"
            }
            tMap["sim_state"] = simState

            // Data State
            val dataState = when (tm.dataState) {
                TelephonyManager.DATA_DISCONNECTED -> "DATA_DISCONNECTED"
                TelephonyManager.DATA_CONNECTING -> "DATA_CONNECTING"
                TelephonyManager.DATA_CONNECTED -> "DATA_CONNECTED"
                TelephonyManager.DATA_SUSPENDED -> "DATA_SUSPENDED"
                else -> "DATA_${tm.dataState}"
            }
            tMap["data_state"] = dataState

            // Data Activity
            val dataActivity = when (tm.dataActivity) {
                TelephonyManager.DATA_ACTIVITY_NONE -> "DATA_ACTIVITY_NONE"
                TelephonyManager.DATA_ACTIVITY_IN -> "DATA_ACTIVITY_IN"
                TelephonyManager.DATA_ACTIVITY_OUT -> "DATA_ACTIVITY_OUT"
                TelephonyManager.DATA_ACTIVITY_INOUT -> "DATA_ACTIVITY_INOUT"
                TelephonyManager.DATA_ACTIVITY_DORMANT -> "DATA_ACTIVITY_DORMANT"
                else -> "ACTIVITY_${tm.dataActivity}"
            }
            tMap["data_activity"] = dataActivity

            // String fields and Flags
            tMap["is_network_roaming"] = tm.isNetworkRoaming
            // The string getters are stored exactly as returned, including empty strings.
            tMap["sim_country_iso"] = tm.simCountryIso
            tMap["network_country_iso"] = tm.networkCountryIso
            tMap["network_operator_name"] = tm.networkOperatorName
            tMap["network_operator"] = tm.networkOperator
            
            tMap["is_voice_capable"] = tm.isVoiceCapable
            tMap["is_sms_capable"] = tm.isSmsCapable
            tMap["is_world_phone"] = tm.isWorldPhone
            tMap["phone_count"] = tm.phoneCount

            // Android 11+ Active Modem count
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // If this read fails, the error is swallowed and the key is simply absent.
                try { tMap["active_modem_count"] = tm.activeModemCount } catch (_: Throwable) {}
            }

            // Carrier information (Android 9.0+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The id is written before the name, so if only the name read throws, the id key
                // still remains.
                try {
                    tMap["sim_carrier_id"] = tm.simCarrierId
                    tMap["sim_carrier_id_name"] = tm.simCarrierIdName?.toString()
                } catch (_: Throwable) {}
            }

            // Android 10+ SpecificCarrier
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // This block follows the same order: if the name read fails, the specific
                    // carrier id is already stored.
                    tMap["sim_specific_carrier_id"] = tm.simSpecificCarrierId
                    tMap["sim_specific_carrier_id_name"] = tm.simSpecificCarrierIdName?.toString()
                } catch (_: Throwable) {}
            }

            result["telephony_hardware_profile"] = tMap

        } catch (e: Throwable) {
            // A null message is replaced with a fixed fallback text.
            result["telephony_exhaustive_error"] = e.message ?: "Failed to query exhaustive telephony"
        }
        return result
    }
}
