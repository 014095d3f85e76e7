/*
 * Gathers a one-shot snapshot of device platform and radio details into a string-keyed map: binder
 * service names sorted by keyword, the certificate chain of a freshly generated keystore key, eSIM
 * controller state, active SIM subscriptions and telephony radio states. collect runs five private
 * collectors in a fixed order, and each builds and returns its own map. Most failures are caught
 * inside a collector and recorded under that collector's own key, so the other collectors still
 * run. The only shared state is the Context given to the constructor. The attestation collector
 * also creates and removes a keystore entry under one fixed alias during its call.
 */
package com.elrilor.collector

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.IBinder
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.telephony.euicc.EuiccManager
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate

/**
 * Holds only the Context, which supplies system services and the package manager; nothing is
 * cached between collect calls, so each call queries the device again.
 */
class KeystoreAttestationAndBinderCollector(private val context: Context) {

    /**
     * Returns a new map with five keys, one per collector, whose values are the collectors' nested
     * maps. A nested map can be empty, for example telephony_radio_states when no TelephonyManager
     * is available.
     */
    fun collect(): Map<String, Any?> {
        val data = mutableMapOf<String, Any?>()

        // 1. ServiceManager Dynamic Binder Services
        data["service_manager_binder_services"] = collectBinderServices()

        // 2. Android Keystore Hardware Attestation Certificates
        data["keystore_hardware_attestation"] = collectKeystoreAttestation()

        // 3. eUICC / eSIM Hardware Identification
        data["euicc_esim_hardware"] = collectEuiccHardware()

        // 4. Multi-SIM Subscriptions Matrix (Carrier Details)
        data["multi_sim_subscriptions_matrix"] = collectMultiSimSubscriptions()

        // 5. Telephony & Radio State Machine
        data["telephony_radio_states"] = collectTelephonyRadioStates()

        return data
    }

    /**
     * Reaches the hidden ServiceManager class by reflection, lists every registered binder service
     * name, puts each name into one bucket, then probes a fixed list of names for liveness. A
     * failure in the reflective lookup or in listServices is stored under error, and only the keys
     * written before the throw are kept.
     */
    private fun collectBinderServices(): MutableMap<String, Any?> {
        val binderMap = mutableMapOf<String, Any?>()
        try {
            @SuppressLint("PrivateApi")
            val smClass = Class.forName("android.os.ServiceManager")
            val listServices = smClass.getMethod("listServices")
            val checkService = smClass.getMethod("checkService", String::class.java)

            // The safe cast turns a null or non-String-array result into null, which leaves the
            // map empty with no error key.
            val rawList = listServices.invoke(null) as? Array<String>
            if (rawList != null) {
                binderMap["total_services_count"] = rawList.size
                binderMap["all_service_names"] = rawList.toList()

                // Bucket services into categories by name prefix or keyword
                val coreServices = mutableListOf<String>()
                val vendorOems = mutableListOf<String>()
                val halVendor = mutableListOf<String>()
                val securityKeystore = mutableListOf<String>()
                val telephonyCarrier = mutableListOf<String>()
                val others = mutableListOf<String>()

                // The branches are tested in order and the first match wins, so each name lands in
                // one bucket only; vendor.camera.provider goes to vendor_oem_services by its
                // prefix even though it also contains camera.
                for (serviceName in rawList) {
                    // Matching is case-insensitive, but the bucket stores the name as it was
                    // registered.
                    val lowerName = serviceName.lowercase()
                    if (lowerName.startsWith("vendor.") || lowerName.startsWith("qti.") || lowerName.startsWith("samsung.") ||
                        lowerName.startsWith("sem.") || lowerName.startsWith("miui.") || lowerName.startsWith("vivo.") ||
                        lowerName.startsWith("oplus.") || lowerName.startsWith("sec.")) {
                        vendorOems.add(serviceName)
                    } else if (lowerName.contains("fingerprint") || Regex("\\bface").containsMatchIn(lowerName) || lowerName.contains("biometric") ||
                        lowerName.contains("vibrator") || lowerName.contains("lights") || lowerName.contains("sensor") ||
                        lowerName.contains("camera") || lowerName.contains("thermal") || lowerName.contains("batteryproperties")) {
                        // Apart from the face pattern, these are plain substring tests. The face
                        // pattern needs a word boundary before face, so surfaceflinger does not
                        // land here, while android.hardware.face does.
                        halVendor.add(serviceName)
                    } else if (lowerName.contains("keystore") || lowerName.contains("gatekeeper") || lowerName.contains("tui") ||
                        lowerName.contains("trust") || lowerName.contains("crypto") || lowerName.contains("security")) {
                        // Names containing keystore reach this branch only if no vendor prefix or
                        // hardware keyword matched first, so android.security.keystore lands here.
                        securityKeystore.add(serviceName)
                    } else if (lowerName.contains("phone") || lowerName.contains("telephony") || lowerName.contains("sim") ||
                        lowerName.contains("carrier")) {
                        // Substring tests match anywhere in the name, so any name containing sim,
                        // phone or carrier that got past the earlier branches lands here.
                        telephonyCarrier.add(serviceName)
                    } else if (lowerName.startsWith("activity") || lowerName.startsWith("package") || lowerName.startsWith("window") ||
                        lowerName.startsWith("power") || lowerName.startsWith("display") || lowerName.startsWith("audio") ||
                        lowerName.startsWith("mount") || lowerName.startsWith("statusbar") || lowerName.startsWith("notification") ||
                        lowerName.startsWith("connectivity") || lowerName.startsWith("netd") || lowerName.startsWith("input") ||
                        lowerName.startsWith("alarm") || lowerName.startsWith("user") || lowerName.startsWith("appops")) {
                        // Core names match only as prefixes, so activity_task lands here, but a
                        // name that merely contains activity later in the string does not.
                        coreServices.add(serviceName)
                    } else {
                        // This is the fallback for names that matched no earlier branch, so the
                        // six bucket sizes add up to total_services_count.
                        others.add(serviceName)
                    }
                }

                binderMap["core_aosp_services"] = coreServices
                binderMap["vendor_oem_services"] = vendorOems
                binderMap["hardware_hal_services"] = halVendor
                binderMap["security_keystore_services"] = securityKeystore
                binderMap["telephony_services"] = telephonyCarrier
                binderMap["other_services"] = others

                // Verify health of key AOSP services via checkService IBinder
                val criticalServices = listOf(
                    "activity", "package", "power", "display", "audio", "fingerprint", "android.security.keystore",
                    "telephony.registry", "connectivity", "mount"
                )
                val healthMap = mutableMapOf<String, Any?>()
                // Each name is probed whether or not it appeared in the listed services, so an
                // unregistered name still gets an entry.
                for (cs in criticalServices) {
                    try {
                        // A null result, or a binder whose process has died, records false. An
                        // exception from the reflective call also records false, so every probed
                        // name maps to a boolean.
                        val binder = checkService.invoke(null, cs) as? IBinder
                        healthMap[cs] = binder != null && binder.isBinderAlive
                    } catch (e: Throwable) {
                        healthMap[cs] = false
                    }
                }
                binderMap["critical_service_health"] = healthMap
            }
        } catch (e: Throwable) {
            // If the exception has no message, the fixed text is stored instead, so the error key
            // is never null.
            binderMap["error"] = e.message ?: "Failed to list Binder services"
        }
        return binderMap
    }

    /**
     * Generates an EC signing key with a random challenge, reads back its certificate chain, and
     * reports each X.509 certificate, whether any carries the attestation extension, and whether
     * the key lives in secure hardware. The alias is cleared before and after, so each call
     * attests a new key.
     */
    private fun collectKeystoreAttestation(): MutableMap<String, Any?> {
        val attestationMap = mutableMapOf<String, Any?>()
        val keyAlias = "ElriLor_HW_Attest_Key"

        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // load(null) initialises the AndroidKeyStore provider without an input stream, and it
            // must run before containsAlias.
            keyStore.load(null)

            // Removing an entry left over from an interrupted earlier call makes sure the chain
            // read below belongs to a key carrying this call's challenge.
            if (keyStore.containsAlias(keyAlias)) {
                keyStore.deleteEntry(keyAlias)
            }

            // Generate an EC key with an attestation challenge
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            // The challenge bytes are embedded in the attestation record of the leaf certificate.
            // They are fresh for each call, so a recorded chain cannot pass for this one, and are
            // reported as attestation_challenge_base64 for a verifier to match against.
            val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }

            // The key is for signing and verifying with SHA-256. No key size is set, so the
            // provider's default EC size applies.
            val parameterSpecBuilder = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge)

            kpg.initialize(parameterSpecBuilder.build())
            val keyPair = kpg.generateKeyPair()

            // The chain is read through the alias after generation, and index 0 is the leaf
            // certificate for the new key.
            val certChain = keyStore.getCertificateChain(keyAlias)
            if (certChain != null && certChain.isNotEmpty()) {
                val certsList = mutableListOf<Map<String, Any?>>()
                var hasAttestationExtension = false

                // Certificates that are not X.509 are skipped. chain_depth then counts only the
                // X.509 entries, while index keeps each certificate's position in the full chain,
                // so index numbers can have gaps.
                certChain.forEachIndexed { index, cert ->
                    if (cert is X509Certificate) {
                        val cMap = mutableMapOf<String, Any?>()
                        cMap["index"] = index
                        cMap["subject"] = cert.subjectX500Principal.name
                        cMap["issuer"] = cert.issuerX500Principal.name
                        // The serial is written in hex without leading zeros, so 255 becomes ff,
                        // and a negative BigInteger keeps its minus sign.
                        cMap["serial_number"] = cert.serialNumber.toString(16)
                        cMap["sig_alg_name"] = cert.sigAlgName
                        // Both validity bounds are stored as milliseconds since the Unix epoch.
                        cMap["not_before_epoch"] = cert.notBefore.time
                        cMap["not_after_epoch"] = cert.notAfter.time
                        cMap["der_base64"] = Base64.encodeToString(cert.encoded, Base64.NO_WRAP)

                        // Check for Google Key Attestation Extension OID 1.3.6.1.4.1.11129.2.1.17
                        val ext = cert.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")
                        // getExtensionValue returns the DER OCTET STRING that wraps the extension
                        // value, so the Base64 record below includes that wrapper and not only the
                        // bare record.
                        if (ext != null) {
                            // The flag becomes true if any certificate in the chain carries the
                            // extension, not only the leaf.
                            hasAttestationExtension = true
                            cMap["attestation_extension_oid"] = "1.3.6.1.4.1.11129.2.1.17"
                            cMap["attestation_record_base64"] = Base64.encodeToString(ext, Base64.NO_WRAP)
                        }
                        certsList.add(cMap)
                    }
                }
                attestationMap["certificate_chain"] = certsList
                attestationMap["chain_depth"] = certsList.size
                attestationMap["has_hardware_attestation_record"] = hasAttestationExtension
                // The challenge is reported only when a chain was read; the empty-chain and error
                // paths omit it.
                attestationMap["attestation_challenge_base64"] = Base64.encodeToString(challenge, Base64.NO_WRAP)
                // A software keystore also returns a chain, so the key's own storage decides this.
                val keyInfo = KeyFactory.getInstance(keyPair.private.algorithm, "AndroidKeyStore")
                    .getKeySpec(keyPair.private, KeyInfo::class.java)
                attestationMap["is_hardware_backed"] = keyInfo.isInsideSecureHardware
            } else {
                // An empty or null chain is reported as not hardware backed, with a note instead
                // of certificate data.
                attestationMap["is_hardware_backed"] = false
                attestationMap["notes"] = "Certificate chain was empty"
            }
        } catch (e: Throwable) {
            // Any throw, including a refusal to generate the key or to attest it, forces
            // is_hardware_backed to false and records the exception message or, if there is none,
            // the class name.
            attestationMap["is_hardware_backed"] = false
            attestationMap["attestation_error"] = e.message ?: e.javaClass.simpleName
        } finally {
            try {
                // Cleanup opens its own keystore instance because the one in the try block may
                // never have been created. Errors here are swallowed so they cannot replace the
                // result.
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                if (keyStore.containsAlias(keyAlias)) {
                    keyStore.deleteEntry(keyAlias)
                }
            } catch (ignored: Throwable) {}
        }
        return attestationMap
    }

    /**
     * The eUICC feature flag is always reported. From API 28 the EuiccManager is also queried, and
     * each optional read has its own try, so a refused EID read still lets os_version be reported.
     */
    private fun collectEuiccHardware(): MutableMap<String, Any?> {
        val euiccMap = mutableMapOf<String, Any?>()
        euiccMap["has_euicc_feature"] = context.packageManager.hasSystemFeature("android.hardware.telephony.euicc")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // If the service is missing, the map is returned with only the feature flag, and
                // no error is recorded.
                val euiccManager = context.getSystemService("euicc") as? EuiccManager ?: return euiccMap
                euiccMap["is_euicc_enabled"] = euiccManager.isEnabled
                try {
                    val eid = euiccManager.eid
                    if (eid != null) {
                        // Only the first 8 characters are kept, followed by "...". An EID of 8
                        // characters or fewer is stored whole.
                        euiccMap["eid_prefix"] = if (eid.length > 8) eid.take(8) + "..." else eid
                    }
                } catch (ignored: Throwable) {}

                try {
                    val info = euiccManager.euiccInfo
                    if (info != null) {
                        euiccMap["os_version"] = info.osVersion
                    }
                } catch (ignored: Throwable) {}
            } catch (e: Throwable) {
                euiccMap["error"] = e.message ?: "Failed to query EuiccManager"
            }
        }
        return euiccMap
    }

    /**
     * Reads subscription counts and one detail map per active subscription, adding fields by API
     * level. A throw, such as a missing phone-state permission, keeps the keys already written and
     * adds error.
     */
    private fun collectMultiSimSubscriptions(): MutableMap<String, Any?> {
        val subMap = mutableMapOf<String, Any?>()
        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        if (sm != null) {
            try {
                subMap["active_subscription_count"] = sm.activeSubscriptionInfoCount
                subMap["active_subscription_count_max"] = sm.activeSubscriptionInfoCountMax

                val subList = sm.activeSubscriptionInfoList
                // A null list leaves out active_subscriptions entirely, while the two counts are
                // still reported.
                if (subList != null) {
                    val listDetail = mutableListOf<Map<String, Any?>>()
                    for (sub in subList) {
                        val item = mutableMapOf<String, Any?>()
                        item["subscription_id"] = sub.subscriptionId
                        item["sim_slot_index"] = sub.simSlotIndex
                        item["carrier_name"] = sub.carrierName?.toString()
                        item["display_name"] = sub.displayName?.toString()
                        item["country_iso"] = sub.countryIso
                        item["data_roaming"] = sub.dataRoaming
                        item["icon_tint"] = sub.iconTint

                        // These fields are added only from API 29 and subscription_type only from
                        // API 30, so older devices give smaller maps.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            item["mcc_string"] = sub.mccString
                            item["mnc_string"] = sub.mncString
                            item["carrier_id"] = sub.carrierId
                            item["is_embedded"] = sub.isEmbedded
                            item["is_opportunistic"] = sub.isOpportunistic
                            item["card_id"] = sub.cardId
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            item["subscription_type"] = sub.subscriptionType
                        }
                        listDetail.add(item)
                    }
                    subMap["active_subscriptions"] = listDetail
                }
            } catch (e: Throwable) {
                subMap["error"] = e.message ?: "Failed to get active subscriptions"
            }
        }
        return subMap
    }

    /**
     * Maps raw TelephonyManager codes to readable labels. Codes not listed fall to the else
     * branch, so PHONE_TYPE_NONE reads NONE, SIM_STATE_NOT_READY reads UNKNOWN, and
     * DATA_ACTIVITY_DORMANT or any other unlisted activity code reads DORMANT.
     */
    private fun collectTelephonyRadioStates(): MutableMap<String, Any?> {
        val radioMap = mutableMapOf<String, Any?>()
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (tm != null) {
            radioMap["phone_type"] = when (tm.phoneType) {
                TelephonyManager.PHONE_TYPE_GSM -> "GSM"
                TelephonyManager.PHONE_TYPE_CDMA -> "CDMA"
                TelephonyManager.PHONE_TYPE_SIP -> "SIP"
                else -> "NONE"
            }

            radioMap["sim_state"] = when (tm.simState) {
                TelephonyManager.SIM_STATE_ABSENT -> "ABSENT"
                TelephonyManager.SIM_STATE_PIN_REQUIRED -> "PIN_REQUIRED"
                TelephonyManager.SIM_STATE_PUK_REQUIRED -> "PUK_REQUIRED"
                TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "NETWORK_LOCKED"
                TelephonyManager.SIM_STATE_READY -> "READY"
                else -> "UNKNOWN"
            }

            radioMap["data_state"] = when (tm.dataState) {
                TelephonyManager.DATA_CONNECTED -> "CONNECTED"
                TelephonyManager.DATA_CONNECTING -> "CONNECTING"
                TelephonyManager.DATA_DISCONNECTED -> "DISCONNECTED"
                TelephonyManager.DATA_SUSPENDED -> "SUSPENDED"
                else -> "UNKNOWN"
            }

            radioMap["data_activity"] = when (tm.dataActivity) {
                TelephonyManager.DATA_ACTIVITY_IN -> "IN"
                TelephonyManager.DATA_ACTIVITY_OUT -> "OUT"
                TelephonyManager.DATA_ACTIVITY_INOUT -> "INOUT"
                TelephonyManager.DATA_ACTIVITY_NONE -> "NONE"
                else -> "DORMANT"
            }

            // The operator codes are the numeric MCC and MNC joined together. They can be empty
            // strings when the radio has no registration or no SIM is present.
            radioMap["network_operator"] = tm.networkOperator
            radioMap["network_operator_name"] = tm.networkOperatorName
            radioMap["network_country_iso"] = tm.networkCountryIso

            radioMap["sim_operator"] = tm.simOperator
            radioMap["sim_operator_name"] = tm.simOperatorName
            radioMap["sim_country_iso"] = tm.simCountryIso

            // Both counts share one try, so a throw on the second read keeps phone_count and
            // leaves out active_modem_count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    radioMap["phone_count"] = tm.phoneCount
                    radioMap["active_modem_count"] = tm.activeModemCount
                } catch (ignored: Throwable) {}
            }
        }
        return radioMap
    }
}
