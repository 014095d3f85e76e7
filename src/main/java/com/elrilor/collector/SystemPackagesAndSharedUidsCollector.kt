package com.elrilor.collector

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

class SystemPackagesAndSharedUidsCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        
        try {
            val pm = context.packageManager
            // Flags 0 request no extra fields. From Android 11 on, the list holds only packages
            // visible to this app.
            val packages = pm.getInstalledPackages(0)
            
            val systemPackages = mutableListOf<Map<String, Any?>>()
            val sharedUidsDist = mutableMapOf<String, Int>()
            
            var gmsInfo: Map<String, Any?>? = null
            var playStoreInfo: Map<String, Any?>? = null
            
            for (pkg in packages) {
                val appInfo = pkg.applicationInfo
                // A package without applicationInfo is treated as non-system.
                val isSystem = appInfo != null && (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                
                // Check for Google Play Services (GMS)
                if (pkg.packageName == "com.google.android.gms") {
                    gmsInfo = mapOf(
                        "version_name" to pkg.versionName,
                        "version_code" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else pkg.versionCode,
                        "first_install_time" to pkg.firstInstallTime,
                        "last_update_time" to pkg.lastUpdateTime,
                        "split_names" to (pkg.splitNames?.toList() ?: emptyList<String>())
                    )
                }
                
                // Check for Google Play Store (Vending)
                if (pkg.packageName == "com.android.vending") {
                    playStoreInfo = mapOf(
                        "version_name" to pkg.versionName,
                        "version_code" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else pkg.versionCode,
                        "first_install_time" to pkg.firstInstallTime,
                        "last_update_time" to pkg.lastUpdateTime
                    )
                }
                
                // Count packages per shared user id
                if (pkg.sharedUserId != null) {
                    val sharedUid = pkg.sharedUserId!!
                    // Counts packages per shared user id. For example, three packages sharing
                    // android.uid.system give 3.
                    sharedUidsDist[sharedUid] = (sharedUidsDist[sharedUid] ?: 0) + 1
                }
                
                // List all packages flagged as system
                if (isSystem) {
                    systemPackages.add(
                        mapOf(
                            "package_name" to pkg.packageName,
                            "version_name" to pkg.versionName,
                            "version_code" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else pkg.versionCode
                        )
                    )
                }
            }
            
            // Results are written only after the loop, so any exception leaves just the error key.
            result["total_installed_packages"] = packages.size
            result["total_system_packages"] = systemPackages.size
            result["system_packages_catalog"] = systemPackages
            // Takes the first 50 in the order getInstalledPackages returns them. The full list is
            // also stored.
            result["system_packages_catalog_sample"] = systemPackages.take(50)
            result["system_shared_uids_distribution"] = sharedUidsDist
            // The value is a map when the package is found and the string NOT_INSTALLED otherwise,
            // so readers must check the type.
            result["google_play_services_info"] = gmsInfo ?: "NOT_INSTALLED"
            result["google_play_store_info"] = playStoreInfo ?: "NOT_INSTALLED"
            
        } catch (t: Throwable) {
            result["packages_shared_uids_error"] = t.message ?: "Failed"
        }
        
        return result
    }
}
