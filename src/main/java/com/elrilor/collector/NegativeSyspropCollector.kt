/*
 * Looks up a fixed list of property keys through SystemProperties.get(key, default), which it
 * reaches by reflection. Each key is recorded as SET with its value or ABSENT with a null value,
 * and the set ones are counted. A key whose individual read throws is treated as absent. If the
 * class or method cannot be resolved at all, the map holds only an error entry, with no per-key
 * entries and no set_count.
 */
package com.elrilor.collector

/**
 * Reads system properties that a genuine device leaves unset (emulator, root, hook and debug
 * markers) through SystemProperties.get(key, "") via reflection, and reports each as set, with
 * its value, or absent.
 */
class NegativeSyspropCollector {

    private val PROPS_TO_CHECK = listOf(
        // Emulator
        "ro.kernel.qemu",
        "ro.kernel.qemu.gles",
        "qemu.hw.mainkeys",
        "qemu.sf.fake_camera",
        "init.svc.qemud",
        "init.svc.qemu-props",
        "ro.boot.qemu",
        "ro.kernel.android.qemud",
        "init.svc.goldfish-logcat",
        "init.svc.vbox86-setup",
        // Root
        "persist.magisk.hide",
        "init.svc.su_daemon",
        "init.svc.daemonsu",
        // Hook frameworks
        "persist.sys.xposed",
        // Debug
        "persist.service.adb.enable",
        "service.adb.tcp.port",
        "persist.adb.tcp.port",
    )

    fun collect(): Map<String, Any?> {
        val results = mutableMapOf<String, Any?>()
        try {
            // The method is resolved once, before the loop, and reused for every key. Passing null
            // as the receiver in invoke below relies on get being static.
            val getMethod = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java, String::class.java)
            var setCount = 0
            for (prop in PROPS_TO_CHECK) {
                val value = try {
                    // The default "" makes an unset property come back empty, and a null or
                    // non-String result also collapses to "". A property explicitly set to an
                    // empty value is therefore reported as ABSENT, the same as one never set.
                    getMethod.invoke(null, prop, "") as? String ?: ""
                } catch (_: Throwable) {
                    ""
                }
                if (value.isNotEmpty()) setCount++
                results[prop] = if (value.isNotEmpty()) {
                    mapOf("state" to "SET", "value" to value)
                } else {
                    mapOf("state" to "ABSENT", "value" to null)
                }
            }
            // set_count always equals the number of SET entries written above, for example 2 when
            // only ro.kernel.qemu and service.adb.tcp.port return text.
            results["set_count"] = setCount
        } catch (e: Throwable) {
            results["error"] = e.message ?: "SystemProperties unavailable"
        }
        return results
    }
}
