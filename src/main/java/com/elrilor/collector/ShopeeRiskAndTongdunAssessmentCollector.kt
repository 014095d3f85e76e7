/*
 * Runs a fixed series of local device checks, setting one bit per finding in an integer bitmap and
 * adding the matching name to a list in the same order. Once every check has run, the bitmap alone
 * drives a reputation score and a clean-device flag. The bitmap is also part of the raw string
 * that is SHA-256 hashed, so the score, flag and hash must be computed after the last check. The
 * native audit result is added last. Each call to collect builds a fresh map and keeps no state
 * between calls.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.view.Display
import android.view.accessibility.AccessibilityManager

import com.elrilor.jni.NativeCollector

import java.io.File
import java.security.MessageDigest

/**
 * Combines local device integrity checks into a risk bitmap, derives a reputation score from it
 * and computes a SHA-256 fingerprint of key device traits.
 */
class ShopeeRiskAndTongdunAssessmentCollector(private val context: Context) {

    // RISK BITMAPS
    companion object {
        /**
         * Each flag is a distinct power of two, so several can be OR-ed into one Int; for example,
         * root plus emulator gives 1 + 8 = 9.
         */
        const val RISK_ROOT                = 1 shl 0      // bit 0
        const val RISK_DEBUG               = 1 shl 1      // bit 1
        const val RISK_HOOK                = 1 shl 2      // bit 2
        const val RISK_EMULATOR            = 1 shl 3      // bit 3
        const val RISK_INSTALL_RISK_APP    = 1 shl 4      // bit 4
        const val RISK_ACC_ENABLE          = 1 shl 5      // bit 5: Accessibility service enabled
        const val RISK_ACC_ENABLE_ALL      = 1 shl 6      // bit 6: TalkBack / Touch exploration active
        const val RISK_SCREEN_SHARING      = 1 shl 7      // bit 7: Screen sharing / Multi-display active
        const val RISK_USB_ADB             = 1 shl 8      // bit 8: USB Debugging active
        const val RISK_WIFI_ADB            = 1 shl 9      // bit 9
        const val RISK_DEVELOPER_MODE      = 1 shl 10     // bit 10: Developer mode active
        const val RISK_GPS_MODIFIED        = 1 shl 11     // bit 11
    }

    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        var riskBitmap = 0
        val detectedRisks = mutableListOf<String>()

        // 1. Root Risk Detection (su paths or test-keys)
        val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/vendor/bin/su")
        // Only checks whether a file exists at these four fixed paths; permissions and whether the
        // file can run are not tested.
        val isSuPresent = suPaths.any { File(it).exists() }
        // Build.TAGS may be null, and the == true comparison turns a null result into false
        // instead of throwing.
        val isTestKeys = Build.TAGS?.contains("test-keys") == true
        if (isSuPresent || isTestKeys) {
            riskBitmap = riskBitmap or RISK_ROOT
            detectedRisks.add("RISK_ROOT")
        }

        // 2. Debug Connection Detection (Debug.isDebuggerConnected())
        val isDebugConnected = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        // Either an attached debugger or a process waiting for one sets the debug bit.
        if (isDebugConnected) {
            riskBitmap = riskBitmap or RISK_DEBUG
            detectedRisks.add("RISK_DEBUG")
        }

        // 3. Hook Risk Detection (Xposed, libxposed, Substrate classes)
        val hookClasses = listOf(
            "de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS$2",
            "io.github.libxposed.service.XposedService"
        )
        // Each name is probed with Class.forName through this class's loader, and any stops at the
        // first hit. Only ClassNotFoundException is caught, so any other error thrown while
        // loading or initializing a found class leaves collect() with that throwable.
        val hookFound = hookClasses.any {
            try {
                Class.forName(it)
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }
        if (hookFound) {
            riskBitmap = riskBitmap or RISK_HOOK
            detectedRisks.add("RISK_HOOK")
        }

        // 4. Emulator Risk Detection (Build characteristics)
        val isEmu = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
        // One matching prefix or substring in any of these Build fields is enough to set the
        // emulator bit.
        if (isEmu) {
            riskBitmap = riskBitmap or RISK_EMULATOR
            detectedRisks.add("RISK_EMULATOR")
        }

        // 5. Accessibility Risk
        try {
            // A failure anywhere in this block is ignored and leaves both accessibility bits
            // unset.
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            if (am != null && am.isEnabled) {
                riskBitmap = riskBitmap or RISK_ACC_ENABLE
                detectedRisks.add("RISK_ACC_ENABLE")
                // Touch exploration is checked only when accessibility is enabled, so the
                // ACC_ENABLE_ALL bit never appears without ACC_ENABLE.
                if (am.isTouchExplorationEnabled) {
                    riskBitmap = riskBitmap or RISK_ACC_ENABLE_ALL
                    detectedRisks.add("RISK_ACC_ENABLE_ALL")
                }
            }
        } catch (t: Throwable) {
            // Safe catch
        }

        // 6. Screen Sharing / Multi-Display Detection
        try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            if (dm != null) {
                val displays = dm.displays
                // Any display whose id is not the default one sets the bit, so a second physical
                // display is flagged the same way as a virtual one.
                val hasVirtualDisplay = displays.any { it.displayId != Display.DEFAULT_DISPLAY }
                if (hasVirtualDisplay) {
                    riskBitmap = riskBitmap or RISK_SCREEN_SHARING
                    detectedRisks.add("RISK_SCREEN_SHARING")
                }
            }
        } catch (t: Throwable) {
            // Safe catch
        }

        // 7. USB Debugging / Developer Mode
        try {
            val cr = context.contentResolver
            // A missing setting reads as the default 0, which counts as disabled. Both reads share
            // one try, so an exception on this read skips the developer-mode check.
            val adbEnabled = Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0)
            if (adbEnabled != 0) {
                riskBitmap = riskBitmap or RISK_USB_ADB
                detectedRisks.add("RISK_USB_ADB")
            }
            val devMode = Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
            if (devMode != 0) {
                riskBitmap = riskBitmap or RISK_DEVELOPER_MODE
                detectedRisks.add("RISK_DEVELOPER_MODE")
            }
        } catch (t: Throwable) {
            // Safe catch
        }

        // Reputation score: start at 100, deduct per detected risk, floor at 0
        var tongdunScore = 100
        // Only these six bits lower the score; accessibility and screen-sharing findings do not.
        // Example: root and hook give 100 - 40 - 50 = 10, and adding the emulator bit gives -40,
        // which the clamp below raises to 0.
        if ((riskBitmap and RISK_ROOT) != 0) tongdunScore -= 40
        if ((riskBitmap and RISK_HOOK) != 0) tongdunScore -= 50
        if ((riskBitmap and RISK_EMULATOR) != 0) tongdunScore -= 50
        if ((riskBitmap and RISK_DEBUG) != 0) tongdunScore -= 20
        if ((riskBitmap and RISK_USB_ADB) != 0) tongdunScore -= 10
        if ((riskBitmap and RISK_DEVELOPER_MODE) != 0) tongdunScore -= 5
        if (tongdunScore < 0) tongdunScore = 0

        // 8. DFP FINGERPRINT INPUT (Deterministic SHA-256 Hash)
        // We compute a deterministic SHA-256 hash of some key device traits:
        val firstInstallTime = try {
            // On any failure the install time is recorded as 0, and the hash is still computed.
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (t: Throwable) {
            0L
        }
        // Fields are joined with | in a fixed order and end with the decimal bitmap, so the same
        // device yields a different hash whenever its detected risks change.
        val dfpRaw = "${Build.FINGERPRINT}|${Build.MANUFACTURER}|${Build.MODEL}|${Build.VERSION.RELEASE}|${firstInstallTime}|${riskBitmap}"
        val dfpSha256 = try {
            val md = MessageDigest.getInstance("SHA-256")
            // Kotlin's toByteArray encodes the string as UTF-8. Each of the 32 digest bytes
            // becomes two lowercase hex digits, giving a 64-character string.
            val hash = md.digest(dfpRaw.toByteArray())
            hash.joinToString("") { "%02x".format(it) }
        } catch (t: Throwable) {
            "UNAVAILABLE"
        }

        result["sps_assess_risk_bitmap"] = riskBitmap
        result["sps_assess_risk_types"] = detectedRisks
        result["tongdun_reputation_score"] = tongdunScore
        // True only for an empty bitmap or one holding exactly the accessibility-enabled bit. For
        // example, 32 counts as clean, while 96 (touch exploration added) or 33 (root added) does
        // not.
        result["is_device_clean_physical"] = riskBitmap == 0 || riskBitmap == RISK_ACC_ENABLE
        result["client_dfp_fingerprint_sha256"] = dfpSha256
        // The unhashed input is returned as well, so the hash can be recomputed from it.
        result["dfp_input_raw_format"] = dfpRaw

        // 9. Native direct svc 0 audit
        val nativeAudit = try {
            // Throwable is caught, so a failure such as a missing native library becomes an error
            // map under the same key instead of stopping collection.
            NativeCollector.getKernelDirectSvcAndVulnerabilities()
        } catch (e: Throwable) {
            mapOf("error" to (e.message ?: "Failed to get direct svc0 audit"))
        }
        result["direct_svc0_dual_path_audit"] = nativeAudit

        return result
    }
}
