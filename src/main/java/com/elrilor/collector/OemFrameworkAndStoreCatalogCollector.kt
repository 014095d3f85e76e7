/*
 * Gathers two sections describing the device vendor. The first is a map of booleans recording
 * whether vendor-specific framework classes can be loaded by reflection. The second is a catalog
 * of app-store and emulator-tool packages with their install metadata. Each reflection probe and
 * each package lookup runs in its own try block, so a failure only marks that entry and never
 * aborts the others. The catalog also counts installed packages, excluding those matching the
 * emulator canary substrings, and returns that count beside the per-package maps.
 */
package com.elrilor.collector

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

class OemFrameworkAndStoreCatalogCollector(private val context: Context) {

    /**
     * The lint suppression covers the reflective class lookups below.
     */
    @SuppressLint("PrivateApi")
    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()

        // 1. Reflect OEM Vendors frameworks flags (Samsung SemFloatingFeature, Xiaomi, Realme, Vivo, Huawei, Honor, Motorola, Transsion)
        val oemFrameworkMap = mutableMapOf<String, Any?>()

        // Samsung
        try {
            // The class flag is written only after getInstance has been found and invoked
            // statically with a null receiver. A failure in getMethod or invoke therefore also
            // records false and leaves the instance key absent.
            val semClass = Class.forName("com.samsung.android.feature.SemFloatingFeature")
            val getInstanceMethod = semClass.getMethod("getInstance")
            val instance = getInstanceMethod.invoke(null)
            oemFrameworkMap["samsung_sem_floating_feature_class"] = true
            oemFrameworkMap["samsung_sem_instance_obtained"] = (instance != null)
        } catch (e: Throwable) {
            oemFrameworkMap["samsung_sem_floating_feature_class"] = false
        }

        // Xiaomi / Redmi
        try {
            val miuiBuildClass = Class.forName("miui.os.Build")
            // The static boolean field is read with a null receiver. As above, the class flag
            // becomes true only after this read succeeds.
            val isIntField = miuiBuildClass.getField("IS_INTERNATIONAL_BUILD")
            val isInternational = isIntField.getBoolean(null)
            oemFrameworkMap["xiaomi_miui_build_class"] = true
            oemFrameworkMap["xiaomi_is_international"] = isInternational
        } catch (e: Throwable) {
            oemFrameworkMap["xiaomi_miui_build_class"] = false
        }

        // Oppo / Realme (ColorOS / HeyTap)
        try {
            // When the first class name fails to load, a second name is tried. Either one loading
            // sets the same key to true.
            Class.forName("com.coloros.feature.ColorOSFeatureManager")
            oemFrameworkMap["coloros_feature_manager_class"] = true
        } catch (e: Throwable) {
            try {
                Class.forName("com.oplus.content.OplusFeatureCache")
                oemFrameworkMap["coloros_feature_manager_class"] = true
            } catch (e2: Throwable) {
                oemFrameworkMap["coloros_feature_manager_class"] = false
            }
        }

        // Vivo / BBK / iQOO
        try {
            // This probe and the ones after it only test whether the class loads; no member is
            // accessed.
            Class.forName("com.vivo.framework.VivoFrameworkFactory")
            oemFrameworkMap["vivo_framework_factory_class"] = true
        } catch (e: Throwable) {
            oemFrameworkMap["vivo_framework_factory_class"] = false
        }

        // Huawei / Harmony
        try {
            Class.forName("com.huawei.android.util.HwBuildEx")
            oemFrameworkMap["huawei_hw_build_ex_class"] = true
        } catch (e: Throwable) {
            oemFrameworkMap["huawei_hw_build_ex_class"] = false
        }

        // Honor
        try {
            Class.forName("com.hihonor.android.os.Build")
            oemFrameworkMap["honor_build_class"] = true
        } catch (e: Throwable) {
            oemFrameworkMap["honor_build_class"] = false
        }

        // Motorola
        try {
            Class.forName("com.motorola.extensions.internal.ModManager")
            oemFrameworkMap["motorola_mod_manager_class"] = true
        } catch (e: Throwable) {
            oemFrameworkMap["motorola_mod_manager_class"] = false
        }

        // Transsion (Infinix, Tecno, Itel)
        try {
            Class.forName("com.transsion.widget.TranFloatingFeature")
            oemFrameworkMap["transsion_floating_feature_class"] = true
        } catch (e: Throwable) {
            oemFrameworkMap["transsion_floating_feature_class"] = false
        }

        result["oem_framework_reflection_matrix"] = oemFrameworkMap

        // 2. OEM Store Catalog
        val pm = context.packageManager
        // mapOf keeps insertion order, so the catalog is scanned and stored in this order. Keys
        // are the package names looked up, and the values are used only as labels.
        val storesToScan = mapOf(
            // Global Majors
            "com.sec.android.app.samsungapps" to "Samsung Galaxy Store",
            "com.xiaomi.mipicks" to "Xiaomi GetApps",
            "com.oppo.market" to "Oppo App Market",
            "com.heytap.market" to "HeyTap / Realme Market",
            "com.vivo.appstore" to "Vivo V-Appstore",
            "com.bbk.appstore" to "BBK Vivo AppStore",
            "com.huawei.appmarket" to "Huawei AppGallery",
            "com.hihonor.appmarket" to "Honor App Market",
            "com.realmestore.app" to "Realme Store",
            "com.meizu.mstore" to "Meizu AppStore",
            "com.android.vending" to "Google Play Store",
            "com.oneplus.mall" to "OnePlus Store",
            "com.lenovo.leos.appstore" to "Lenovo App Store",
            "com.amazon.venezia" to "Amazon Appstore",
            // Regional / Transsion Markets
            "com.transsion.palmpay" to "Transsion PalmPay",
            "com.transsion.phoenix" to "Transsion Palm Store",
            "com.asus.appstore" to "Asus App Store",
            "com.sonymobile.superstore" to "Sony Xperia Store",
            // Emulator canaries, not counted as stores
            "com.bignox.app.noxservice" to "Nox Player Service (Canary)",
            "com.microvirt.tools" to "LDPlayer Tools (Canary)",
            "com.bluestacks.appmart" to "BlueStacks AppMart (Canary)",
            "com.genymotion.superuser" to "Genymotion Superuser (Canary)"
        )

        val storeResults = mutableMapOf<String, Any>()
        // Counts only installed entries that are not canaries, so its maximum is the 18 non-canary
        // packages listed.
        var totalOemStoresInstalled = 0

        for ((pkgName, appLabel) in storesToScan) {
            val itemMap = mutableMapOf<String, Any?>()
            itemMap["label"] = appLabel
            try {
                // Flags of 0 request no extra data. An absent package throws
                // NameNotFoundException, and on API 30 and later so does a package not visible to
                // this app.
                val pkgInfo = pm.getPackageInfo(pkgName, 0)
                itemMap["is_installed"] = true
                itemMap["version_name"] = pkgInfo.versionName
                // On API 28 and later the value is a Long, while older releases store an Int.
                // Consumers therefore see either type.
                itemMap["version_code"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pkgInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION") pkgInfo.versionCode
                }
                // Both timestamps are epoch milliseconds from PackageInfo.
                itemMap["first_install_time"] = pkgInfo.firstInstallTime
                itemMap["last_update_time"] = pkgInfo.lastUpdateTime
                // applicationInfo is checked for null before its flags are tested for the
                // FLAG_SYSTEM bit, which reports whether the app was installed as part of the
                // system image.
                val isSystem = (pkgInfo.applicationInfo != null) &&
                               ((pkgInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
                itemMap["is_system_app"] = isSystem

                // Count valid non-canary markets
                if (!pkgName.contains("nox") && !pkgName.contains("microvirt") && 
                    !pkgName.contains("bluestacks") && !pkgName.contains("genymotion")) {
                    totalOemStoresInstalled++
                }

            } catch (e: PackageManager.NameNotFoundException) {
                // A missing package records only the label and false, with no error key.
                itemMap["is_installed"] = false
            } catch (e: Throwable) {
                // Any other failure also reads as not installed, but keeps the message so it can
                // be told apart from a plain absence.
                itemMap["is_installed"] = false
                itemMap["error"] = e.message ?: "Failed"
            }
            // Every scanned package gets an entry, installed or not, keyed by its package name.
            storeResults[pkgName] = itemMap
        }

        result["oem_app_stores_catalog"] = storeResults
        result["total_oem_stores_detected"] = totalOemStoresInstalled

        return result
    }
}
