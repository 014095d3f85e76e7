/*
 * Walks TARGET_DIRS in list order and asks NativeCollector.inventoryDirectory for each path.
 * Results go into a map whose key order matches the list. A failing path stores an empty list, so
 * every path always yields a key, and at this layer an unreadable directory looks the same as an
 * empty one.
 */
package com.elrilor.collector

import com.elrilor.jni.NativeCollector

/**
 * Enumerates a curated list of system-partition directories through the
 * native collector. Each directory's listing is stored under a key derived
 * from its path.
 */
class DirectoryInventoryCollector {

    fun collect(): Map<String, Any?> {
        // linkedMapOf keeps insertion order, so the output follows TARGET_DIRS.
        val out = linkedMapOf<String, Any?>()
        for (dir in TARGET_DIRS) {
            // Slashes become underscores, then trim strips leading and trailing underscores,
            // including ones that belong to the name. "/system/etc/security/cacerts" becomes
            // "system_etc_security_cacerts", and "/dev/__properties__" becomes "dev___properties".
            val key = dir.replace('/', '_').trim('_')
            try {
                out[key] = NativeCollector.inventoryDirectory(dir)
            } catch (_: Throwable) {
                // Throwable also covers Error subclasses raised by the native call.
                out[key] = emptyList<String>()
            }
        }
        return out
    }

    companion object {
        /**
         * The list order fixes the output order. A path listed twice would produce one key, with
         * the later result overwriting the earlier. Two paths whose derived keys match would
         * collide the same way.
         */
        val TARGET_DIRS = listOf(
            // Binary locations
            "/system/bin",
            "/system/xbin",
            "/vendor/bin",
            "/vendor/xbin",
            "/system_ext/bin",
            "/product/bin",
            // Lib paths (abi bitness diff)
            "/system/lib64",
            "/system/lib",
            "/vendor/lib64",
            "/vendor/lib",
            "/system_ext/lib64",
            "/product/lib64",
            // App locations
            "/system/framework",
            "/system/app",
            "/system/priv-app",
            "/vendor/app",
            "/product/app",
            "/product/priv-app",
            "/system_ext/app",
            "/system_ext/priv-app",
            "/odm/app",
            // Overlays
            "/system/overlay",
            "/vendor/overlay",
            "/product/overlay",
            // Device nodes
            "/dev",
            "/dev/socket",
            "/dev/input",
            "/dev/block",
            "/dev/snd",
            "/dev/graphics",
            "/dev/dri",
            // Sensitive configs
            "/apex",
            "/system/etc/security",
            "/system/etc/security/cacerts",
            "/system/etc/permissions",
            "/vendor/etc/permissions",
            "/system/fonts",
            "/vendor/etc",
            "/product/etc",
            "/odm/etc",
            // Sysfs hardware paths
            "/sys/class/thermal",
            "/sys/class/power_supply",
            "/sys/class/android_usb",
            "/sys/class/net",
            "/sys/devices/system/cpu",
            "/sys/devices/system/cpu/vulnerabilities",
            "/sys/devices/system/cpu/cpufreq",
            "/sys/devices/soc0",
            // Miscellaneous
            "/system/usr/keylayout",
            "/dev/__properties__",
            "/dev/dma_heap",
            "/vendor/firmware",
            "/system/apex",
        )
    }
}
