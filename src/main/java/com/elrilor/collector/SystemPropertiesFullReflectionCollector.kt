/*
 * Reads a fixed set of Android system properties through reflection on android.os.SystemProperties
 * and files them under named group maps in one result map. collect resolves the one-argument get
 * method once and hands it to scanPrefixList for each key group. scanPrefixList calls getProp per
 * key and writes only values that come back as non-blank strings, so each group map holds just the
 * keys that produced something. After all groups are stored, a total count is added. If reflection
 * fails, or a later step throws, the result carries an error message and keeps any groups already
 * stored.
 */
package com.elrilor.collector

import java.lang.reflect.Method

class SystemPropertiesFullReflectionCollector {

    /**
     * Invokes the static get with a null receiver. A non-String result becomes null through the
     * safe cast, and an empty or whitespace-only string is turned into null by takeIf. Any
     * Throwable, including the wrapped exception from invoke, also yields null, so one bad key
     * never stops the scan.
     */
    private fun getProp(getMethod: Method, key: String): String? {
        return try {
            val result = getMethod.invoke(null, key) as? String
            result?.takeIf { it.isNotBlank() }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Looks up each listed key exactly, with no prefix matching. A key whose getProp result is
     * null leaves no entry at all rather than an empty one. A key listed twice just overwrites its
     * own entry.
     */
    private fun scanPrefixList(getMethod: Method, targetMap: MutableMap<String, String>, keys: List<String>) {
        for (key in keys) {
            getProp(getMethod, key)?.let { value ->
                targetMap[key] = value
            }
        }
    }

    /**
     * Values in the returned map are mixed: each group is a MutableMap<String, String>, the total
     * is an Int, and the error entry is a String.
     */
    fun collect(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        try {
            // Off Android the class lookup fails, and a missing overload fails at getMethod.
            // Either error goes to the outer catch, so the result then holds only the error entry.
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)

            // 0.1 Boot properties ro.boot.*
            val bootProps = mutableMapOf<String, String>()
            val bootKeys = listOf(
                "ro.boot.hardware", "ro.boot.hardware.sku", "ro.boot.bootloader", "ro.boot.serialno",
                "ro.boot.cpuid", "ro.boot.vbmeta.device_state", "ro.boot.vbmeta.digest",
                "ro.boot.vbmeta.size", "ro.boot.vbmeta.avb_version", "ro.boot.verifiedbootstate",
                "ro.boot.veritymode", "ro.boot.flash.locked", "ro.boot.slot_suffix", "ro.boot.baseband",
                "ro.boot.mode", "ro.boot.warranty_bit", "ro.boot.ddr_size", "ro.boot.secureboot",
                "ro.boot.hwversion", "ro.boot.product.hardware.sku", "ro.boot.carrierid",
                "ro.boot.dtbo_idx", "ro.boot.bootreason"
            )
            // The group map is stored under its key even when every lookup came back empty, so
            // each group key is present after a successful run.
            scanPrefixList(getMethod, bootProps, bootKeys)
            result["boot_properties"] = bootProps

            // 0.2 Hardware & Chip details
            val hwProps = mutableMapOf<String, String>()
            val hwKeys = listOf(
                "ro.hardware", "ro.hardware.chipname", "ro.hardware.egl", "ro.hardware.vulkan",
                "ro.hardware.audio.primary", "ro.hardware.sensors", "ro.hardware.camera", "ro.hardware.gralloc",
                "ro.hardware.hwcomposer", "ro.hardware.power", "ro.hardware.thermal", "ro.hardware.consumerir",
                "ro.hardware.fingerprint", "ro.soc.manufacturer", "ro.soc.model",
                "ro.board.platform", "ro.chipname", "ro.arch", "ro.kernel.qemu"
            )
            // The keys ro.kernel.qemu, ro.soc.manufacturer and ro.soc.model are also listed in
            // later groups, so a set value shows up in each group that lists it.
            scanPrefixList(getMethod, hwProps, hwKeys)
            result["hardware_properties"] = hwProps

            // 0.3 Product and Vendor properties
            val productProps = mutableMapOf<String, String>()
            val productKeys = listOf(
                "ro.product.model", "ro.product.brand", "ro.product.name", "ro.product.device",
                "ro.product.manufacturer", "ro.product.cpu.abi", "ro.product.cpu.abilist", "ro.product.cpu.abilist32",
                "ro.product.cpu.abilist64", "ro.product.locale", "ro.product.board", "ro.product.first_api_level",
                "ro.product.vendor.brand", "ro.product.vendor.device", "ro.product.vendor.manufacturer",
                "ro.product.vendor.model", "ro.product.vendor.name", "ro.product.odm.brand", "ro.product.odm.device",
                "ro.product.odm.manufacturer", "ro.product.odm.model", "ro.product.odm.name"
            )
            scanPrefixList(getMethod, productProps, productKeys)
            result["product_properties"] = productProps

            // 0.4 OS, Build & Compilation flags
            val buildProps = mutableMapOf<String, String>()
            val buildKeys = listOf(
                "ro.build.id", "ro.build.display.id", "ro.build.version.incremental",
                "ro.build.version.sdk", "ro.build.version.preview_sdk", "ro.build.version.codename",
                "ro.build.version.all_codenames", "ro.build.version.release", "ro.build.version.release_or_codename",
                "ro.build.version.security_patch", "ro.build.version.min_supported_target_sdk", "ro.build.type",
                "ro.build.user", "ro.build.host", "ro.build.tags", "ro.build.flavor", "ro.build.description",
                "ro.build.fingerprint", "ro.build.date", "ro.build.date.utc", "ro.build.characteristics"
            )
            scanPrefixList(getMethod, buildProps, buildKeys)
            result["build_properties"] = buildProps

            // 0.5 GSM & Telephony
            val gsmProps = mutableMapOf<String, String>()
            // The gsm.* values are read the same way as the others; on a device without telephony
            // most of them are absent and simply leave no entry.
            val gsmKeys = listOf(
                "gsm.version.baseband", "gsm.version.ril-impl", "gsm.sim.state", "gsm.sim.operator.numeric",
                "gsm.sim.operator.alpha", "gsm.sim.operator.iso-country", "gsm.operator.numeric",
                "gsm.operator.alpha", "gsm.operator.iso-country", "gsm.network.type", "gsm.current.phone-type"
            )
            scanPrefixList(getMethod, gsmProps, gsmKeys)
            result["gsm_telephony_properties"] = gsmProps

            // Dalvik VM
            val dalvikProps = mutableMapOf<String, String>()
            val dalvikKeys = listOf(
                "dalvik.vm.heapsize", "dalvik.vm.heapgrowthlimit", "dalvik.vm.heapstartsize",
                "dalvik.vm.heapmaxfree", "dalvik.vm.heapminfree", "dalvik.vm.heaptargetutilization",
                "dalvik.vm.dex2oat-threads", "dalvik.vm.image-dex2oat-threads", "dalvik.vm.isa.arm64.features",
                "dalvik.vm.isa.arm.features", "dalvik.vm.usejit", "dalvik.vm.execution-mode"
            )
            scanPrefixList(getMethod, dalvikProps, dalvikKeys)
            result["dalvik_vm_properties"] = dalvikProps

            // Persistent
            val persistProps = mutableMapOf<String, String>()
            val persistKeys = listOf(
                "persist.sys.timezone", "persist.sys.locale", "persist.sys.country", "persist.sys.language",
                "persist.sys.usb.config", "persist.service.adb.enable", "persist.service.debuggable",
                "persist.vendor.radio.adb_log_on"
            )
            scanPrefixList(getMethod, persistProps, persistKeys)
            result["persist_properties"] = persistProps

            // Init Svc
            val initProps = mutableMapOf<String, String>()
            // Each init.svc.* value is whatever string the property holds for that service at the
            // moment of the call; services the device does not define leave no entry.
            val initKeys = listOf(
                "init.svc.surfaceflinger", "init.svc.zygote", "init.svc.zygote_secondary",
                "init.svc.audioserver", "init.svc.cameraserver", "init.svc.mediametrics", "init.svc.media",
                "init.svc.netd", "init.svc.installd", "init.svc.keystore2", "init.svc.servicemanager",
                "init.svc.hwservicemanager", "init.svc.vndservicemanager", "init.svc.ueventd", "init.svc.logd",
                "init.svc.vold", "init.svc.adbd", "init.svc.goldfish-logcat", "init.svc.qemu-props"
            )
            scanPrefixList(getMethod, initProps, initKeys)
            result["init_services_status"] = initProps

            // QEMU / Emulator detection canaries
            val qemuProps = mutableMapOf<String, String>()
            // ro.kernel.qemu is read a second time here, so it can appear in both this group and
            // the hardware group.
            val qemuKeys = listOf(
                "ro.kernel.qemu", "ro.kernel.qemu.gles", "ro.boot.qemu", "ro.boot.vm",
                "ro.boot.hardware.emulator", "ro.kernel.android.qemud", "qemu.hw.mainkeys",
                "qemu.sf.fake_camera", "qemu.adb.secure"
            )
            scanPrefixList(getMethod, qemuProps, qemuKeys)
            result["qemu_anti_fraud_canaries"] = qemuProps

            // OEM & ROM specific properties
            val oemRomProps = mutableMapOf<String, String>()
            // The keys are grouped by vendor, but all of them are scanned on every device. Keys
            // that belong to other vendors are normally unset and add nothing, so this map usually
            // holds only a small subset.
            val oemRomKeys = listOf(
                // Xiaomi / MIUI / HyperOS
                "ro.miui.ui.version.name", "ro.miui.ui.version.code", "ro.miui.version.code_time",
                "ro.miui.cust_variant", "ro.product.mod_device", "ro.mi.os.version.name",
                "ro.mi.os.version.code", "persist.sys.miui.feature", "ro.vendor.xiaomi.bl.status",

                // Samsung / OneUI
                "ro.build.version.oneui", "ro.build.version.sep", "ro.csc.country_code",
                "ro.csc.sales_code", "ro.security.knox.version", "ro.security.vaultkeeper.feature",
                "ro.boot.warranty_bit", "ro.boot.em.status", "ro.boot.odin_download",

                // OPPO / ColorOS / RealmeUI
                "ro.build.version.oplusrom", "ro.build.version.oplusrom.exp", "ro.build.version.coloros",
                "ro.oplus.image.my_manifest.version", "ro.realme.version", "ro.oplus.theme.version",
                "ro.oplus.display.screen.heteromorphism", "ro.separate.soft",

                // Vivo / FuntouchOS
                "ro.vivo.os.version", "ro.vivo.os.name", "ro.vivo.rom", "ro.vivo.rom.version",
                "ro.vivo.product.version", "ro.funtouch.os.version",

                // Huawei / Honor / EMUI / HarmonyOS
                "ro.build.version.emui", "ro.build.version.magic", "ro.huawei.build.version.security",
                "ro.hw.country", "ro.honor.build.version", "ro.config.hw_opta", "ro.config.hw_optb",

                // Motorola / Lenovo
                "ro.mot.build.version.sdk_int", "ro.mot.build.customerid", "ro.mot.build.product.increment",
                "ro.lenovo.series", "ro.lenovo.region",

                // Transsion (Tecno, Infinix, Itel - xOS, HiOS, itelOS)
                "ro.transsion.os.version", "ro.xos.version", "ro.hios.version", "ro.itelos.version",

                // MediaTek (MTK) specific
                "ro.mediatek.platform", "ro.mediatek.version.release", "ro.mediatek.version.sdk",
                "ro.mtk_gemini_support", "ro.mtk_bip_support", "ro.mtk_agps_support",

                // Qualcomm (QTI) specific
                "ro.vendor.qti.soc_id", "ro.vendor.qti.soc_name", "ro.qualcomm.cpubuf",
                "ro.vendor.extension_library", "ro.vendor.qti.core.ctl_version",
                "ro.soc.manufacturer", "ro.soc.model", "ro.boot.hardware.sku", "ro.boot.hardware.platform"
            )
            scanPrefixList(getMethod, oemRomProps, oemRomKeys)
            result["oem_rom_vendor_properties"] = oemRomProps

            // Add metadata on count
            val totalCount = bootProps.size + hwProps.size + productProps.size + buildProps.size +
                    gsmProps.size + dalvikProps.size + persistProps.size + initProps.size +
                    qemuProps.size + oemRomProps.size
            // The total is a plain sum of group sizes, so duplicate keys count once per group. For
            // example, a set ro.boot.warranty_bit adds 2 because it sits in both the boot and OEM
            // lists.
            result["total_properties_extracted"] = totalCount

        } catch (e: Throwable) {
            // Exceptions thrown without a message fall back to the fixed text, so this entry is
            // never null.
            result["system_properties_error"] = e.message ?: "Failed to reflect SystemProperties"
        }

        // A successful run returns 11 entries: ten group maps plus the total. A failed run returns
        // the groups stored before the throw plus the error entry.
        return result
    }
}
