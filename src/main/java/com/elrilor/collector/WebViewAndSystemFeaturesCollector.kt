/*
 * Gathers three groups of device facts into one map: the WebView provider package with its default
 * user agent, the catalog of system features with decoded versions of a few notable ones, and the
 * source this app was installed from. Each group runs in its own try block, so a failure stores a
 * message under that group's error key (webview_error, features_error or installer_error) while
 * the other groups still run. Nothing is cached, so each collect call queries the platform again.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView

class WebViewAndSystemFeaturesCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        // 1. WebView & Chromium Runtime Details
        try {
            val wvMap = mutableMapOf<String, Any?>()
            val wvPackage = WebView.getCurrentWebViewPackage()
            if (wvPackage != null) {
                wvMap["package_name"] = wvPackage.packageName
                wvMap["version_name"] = wvPackage.versionName
                
                // longVersionCode exists only from API 28, so older devices widen the int
                // versionCode; either way version_code holds a Long.
                val vCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wvPackage.longVersionCode
                } else {
                    wvPackage.versionCode.toLong()
                }
                wvMap["version_code"] = vCode
            } else {
                // With no provider package reported, only package_name is set and both version
                // keys are absent.
                wvMap["package_name"] = "UNAVAILABLE"
            }

            // Get the actual default User-Agent string of the OS
            try {
                // This inner try lets a failure record default_user_agent_error while the package
                // details already gathered still reach the result.
                val defaultUa = WebSettings.getDefaultUserAgent(context)
                wvMap["default_user_agent"] = defaultUa
            } catch (e: Throwable) {
                wvMap["default_user_agent_error"] = e.message ?: "Failed"
            }

            result["webview_and_chromium_runtime"] = wvMap
        } catch (e: Throwable) {
            result["webview_error"] = e.message ?: "Failed to query WebView package"
        }

        // 2. System Features Catalog & Key Features Version Attributes
        try {
            val pm = context.packageManager
            val systemAvailableFeatures = pm.systemAvailableFeatures
            val featureCatalog = mutableListOf<Map<String, Any>>()
            val keySysFeatures = mutableMapOf<String, Any>()

            systemAvailableFeatures.forEach { feature ->
                val name = feature.name
                // Unnamed entries stay out of the catalog and the switch below; the unnamed OpenGL
                // ES entry is read separately after the loop.
                if (name != null) {
                    val version = feature.version
                    featureCatalog.add(mapOf(
                        "name" to name,
                        "version" to version
                    ))

                    // Extract notable featured version values
                    when (name) {
                        "android.hardware.opengles.aep" -> keySysFeatures["opengles_aep_version"] = version
                        "android.hardware.vulkan.version" -> {
                            // Decoded Vulkan version: major.minor.patch
                            val maj = (version shr 22) and 0x3ff
                            // Major sits in bits 22 and up, minor in the next 10 bits and patch in
                            // the low 12, so 4198400, which is (1 shl 22) + (1 shl 12), decodes to
                            // "1.1.0".
                            val min = (version shr 12) and 0x3ff
                            val patch = version and 0xfff
                            keySysFeatures["vulkan_hardware_version_decoded"] = "$maj.$min.$patch"
                            keySysFeatures["vulkan_hardware_version_int"] = version
                        }
                        "android.hardware.vulkan.compute" -> keySysFeatures["vulkan_hardware_compute"] = version
                        "android.hardware.vulkan.level" -> keySysFeatures["vulkan_hardware_level"] = version
                        "android.hardware.camera.level" -> keySysFeatures["camera_hardware_level"] = version
                    }
                }
            }

            // The OpenGL ES descriptor is the feature entry without a name that carries reqGlEsVersion
            val reqGlEsVersion = pm.systemAvailableFeatures?.firstOrNull { it.name == null && it.reqGlEsVersion != 0 }?.reqGlEsVersion ?: 0
            // Zero means no unnamed entry carried a GLES version, and then system_req_gles_version
            // is left out.
            if (reqGlEsVersion != 0) {
                // The high 16 bits hold the major version and the low 16 bits the minor, so
                // 0x30002 is stored as "3.2 (0x30002)".
                val glMajor = (reqGlEsVersion shr 16) and 0xffff
                val glMinor = reqGlEsVersion and 0xffff
                keySysFeatures["system_req_gles_version"] = "$glMajor.$glMinor (0x${Integer.toHexString(reqGlEsVersion)})"
            }

            result["system_features_catalog"] = featureCatalog
            result["hardware_key_feature_versions"] = keySysFeatures
        } catch (e: Throwable) {
            result["features_error"] = e.message ?: "Failed to query system features"
        }

        // 3. Package Installer source
        try {
            val pm = context.packageManager
            val installerInfo = mutableMapOf<String, Any?>()
            val packageName = context.packageName
            // From API 30 the install source object is used; if it throws, the empty map is still
            // stored, without an error key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val infoObj = pm.getInstallSourceInfo(packageName)
                    installerInfo["initiating_package_name"] = infoObj.initiatingPackageName
                    installerInfo["installing_package_name"] = infoObj.installingPackageName
                    installerInfo["originating_package_name"] = infoObj.originatingPackageName
                    // packageSource is read only from API 34, so older devices get three keys at
                    // most.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        installerInfo["package_source"] = infoObj.packageSource
                    }
                } catch (_: Throwable) {}
            } else {
                // Before API 30 only the installer package name is available; a null result is
                // stored as is.
                @Suppress("DEPRECATION")
                installerInfo["installer_package_name"] = pm.getInstallerPackageName(packageName)
            }
            result["package_installer_source_info"] = installerInfo
        } catch (e: Throwable) {
            result["installer_error"] = e.message ?: "Failed to query installer info"
        }

        return result
    }
}
