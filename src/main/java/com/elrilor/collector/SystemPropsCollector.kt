/*
 * Reads a fixed list of Android system properties one by one through reflection on the
 * two-argument SystemProperties.get, and turns each into a FieldResult marked OK, UNAVAILABLE or
 * ERROR. It then tries the bulk getProperties method and appends its entries under a separate key
 * prefix. The per-key pass runs first, and the bulk pass checks the results already collected
 * before adding each entry. If the class or the get method cannot be resolved, the output is a
 * single ERROR entry.
 */
package com.elrilor.collector

import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class SystemPropsCollector {

    // Properties read one by one through SystemProperties.get(key, "") via reflection.
    private val PROPS_TO_READ = listOf(
        // ================================================================================
        // # Product Info
        // ================================================================================
        "ro.product.brand",
        "ro.product.manufacturer",
        "ro.product.model",
        "ro.product.device",
        "ro.product.name",
        "ro.product.board",
        "ro.product.cpu.abi",
        "ro.product.cpu.abi2",
        "ro.product.cpu.abilist",
        "ro.product.cpu.abilist32",
        "ro.product.cpu.abilist64",
        "ro.product.locale",
        "ro.product.first_api_level",

        // ================================================================================
        // # Build Version
        // ================================================================================
        "ro.build.version.release",
        "ro.build.version.sdk",
        "ro.build.version.codename",
        "ro.build.version.incremental",
        "ro.build.version.security_patch",
        "ro.build.version.base_os",

        // ================================================================================
        // # Build Info
        // ================================================================================
        "ro.build.id",
        "ro.build.display.id",
        "ro.build.fingerprint",
        "ro.build.description",
        "ro.build.host",
        "ro.build.user",
        "ro.build.tags",
        "ro.build.type",
        "ro.build.flavor",
        "ro.build.date",
        "ro.build.date.utc",
        "ro.build.characteristics",

        // ================================================================================
        // # Boot State (Verified Boot / Bootloader Lock)
        // ================================================================================
        "ro.boot.hardware",
        "ro.boot.serialno",
        "ro.boot.bootloader",
        "ro.boot.bootreason",
        "ro.boot.verifiedbootstate",
        "ro.boot.veritymode",
        "ro.boot.flash.locked",
        "ro.boot.vbmeta.device_state",
        "ro.boot.selinux",
        "ro.boot.warranty_bit",

        "ro.boot.revision",
        "ro.boot.fmm_lock",
        "ro.boot.debug_level",

        // ================================================================================
        // # Hardware (CPU / GPU / Platform)
        // ================================================================================
        "ro.hardware",
        "ro.hardware.chipname",
        "ro.board.platform",
        "ro.arch",
        "ro.revision",
        "ro.kernel.qemu",
        "ro.kernel.android.checkjni",
        "ro.dalvik.vm.native.bridge",
        "persist.sys.dalvik.vm.lib.2",

        // ================================================================================
        // # Display
        // ================================================================================
        "ro.sf.lcd_density",

        // ================================================================================
        // # Locale
        // ================================================================================
        "persist.sys.timezone",
        "persist.sys.locale",
        "persist.sys.language",
        "persist.sys.country",

        // ================================================================================
        // # Usb
        // ================================================================================
        "persist.sys.usb.config",

        // ================================================================================
        // # Telephony
        // ================================================================================
        "gsm.version.baseband",
        "gsm.version.ril-impl",
        "gsm.sim.state",
        "gsm.operator.alpha",
        "gsm.operator.numeric",
        "gsm.operator.iso-country",
        "gsm.network.type",

        // ================================================================================
        // # Encryption / Security
        // ================================================================================
        "ro.crypto.state",
        "ro.crypto.type",
        "ro.secure",
        "ro.debuggable",

        // ================================================================================
        // # Miscellaneous
        // ================================================================================
        "ro.vendor.product.model",
        "ro.vendor.product.brand",
        "ro.vendor.build.fingerprint",
        "camera.hal.version",
        "media.stagefright.enable-player",
        "sys.usb.state",
        "sys.usb.config",
        "ro.com.google.gmsversion",
        "ro.zygote",
        "ro.config.ringtone",
        "ro.setupwizard.mode",
        "ro.opa.eligible_device",
    )

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        try {
            val spClass = Class.forName("android.os.SystemProperties")
            // Using the overload that takes a default of "" means an unset property and a property
            // set to an empty string come back identical, and both are reported as UNAVAILABLE.
            val getMethod = spClass.getMethod("get", String::class.java, String::class.java)

            for (prop in PROPS_TO_READ) {
                try {
                    // The cast is non-nullable, so a null return fails here and is reported as
                    // ERROR by the per-key catch.
                    val value = getMethod.invoke(null, prop, "") as String
                    // Dots and hyphens become underscores. For example, "gsm.version.ril-impl"
                    // becomes "sysprop_gsm_version_ril_impl".
                    val safeName = "sysprop_${prop.replace('.', '_').replace('-', '_')}"
                    // Only a zero-length value counts as empty; a whitespace-only value is
                    // reported as OK.
                    if (value.isNotEmpty()) {
                        results.add(
                            FieldResult(
                                key = safeName,
                                value = value,
                                status = FieldStatus.OK,
                                source = "SystemProperties.get(\"$prop\")",
                            )
                        )
                    } else {
                        results.add(
                            FieldResult(
                                key = safeName,
                                value = null,
                                status = FieldStatus.UNAVAILABLE,
                                source = "SystemProperties.get(\"$prop\")",
                                notes = "Empty value",
                            )
                        )
                    }
                } catch (e: Exception) {
                    // The key is rebuilt exactly as on the success path, so an ERROR entry carries
                    // the same name an OK entry would have had. Only Exception is caught here;
                    // Errors propagate.
                    results.add(
                        FieldResult(
                            key = "sysprop_${prop.replace('.', '_').replace('-', '_')}",
                            value = null,
                            status = FieldStatus.ERROR,
                            source = "SystemProperties.get(\"$prop\")",
                            notes = e.message ?: "",
                        )
                    )
                }
            }

            // Also try to get ALL system properties via getProperties()
            try {
                // If the method does not exist, the lookup throws, the bulk catch swallows it, and
                // only the per-key results are returned.
                val getAllMethod = spClass.getMethod("getProperties")
                // A result that is not a Map becomes null through the safe cast, and the forEach
                // is then skipped.
                val allProps = getAllMethod.invoke(null) as? Map<*, *>

                allProps?.forEach { (k, v) ->
                    val key = k as String
                    // A non-String value makes this cast throw, which ends the bulk pass in the
                    // catch below but keeps the entries already added. Bulk entries are always
                    // marked OK, even with a null or empty value.
                    val value = v as String?
                    val safeName = "sysprop_all_${key.replace('.', '_').replace('-', '_')}"
                    // Skip keys that are already in the results
                    if (results.none { it.key == safeName }) {
                        // The duplicate check compares against the sysprop_all_ names. For
                        // example, "a.b" and "a-b" both map to sysprop_all_a_b, and only the first
                        // one is kept. Each check scans the whole list, so the cost grows with
                        // results times bulk size.
                        results.add(
                            FieldResult(
                                key = safeName,
                                value = value,
                                status = FieldStatus.OK,
                                source = "SystemProperties.getProperties() [bulk]",
                            )
                        )
                    }
                }
            } catch (_: Exception) {
                // getProperties may be unavailable — ignore
            }

        } catch (e: Exception) {
            // The per-key and bulk steps have their own catches, so this is reached when the class
            // or get lookup fails. At that point results is empty, and this becomes the only
            // entry.
            results.add(
                FieldResult(
                    key = "system_properties",
                    value = null,
                    status = FieldStatus.ERROR,
                    source = "SystemProperties (reflection)",
                    notes = e.message ?: "",
                )
            )
        }

        // Per-key entries come first in list order, followed by any bulk entries in the map's
        // iteration order.
        return results
    }
}
