/*
 * Reports which biometric sensors the device declares, whether each authenticator class can
 * currently authenticate, and the keyguard's lock and security state, as FieldResult entries.
 * Hardware flags come from PackageManager, authenticator results from BiometricManager on R and
 * later, and lock state from KeyguardManager. Each service block has its own try, so a failure
 * adds one ERROR entry for that block while the other blocks still run.
 */
package com.elrilor.collector

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Build
import androidx.annotation.RequiresApi

import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class BiometricCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        val pm = context.packageManager

        // hasSystemFeature returns a non-null boolean, so these three entries are always OK; false
        // means the feature is not declared.
        addOk(results, "biometric_has_fingerprint_hw", pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT), "PackageManager.FEATURE_FINGERPRINT")
        addOk(results, "biometric_has_face_hw", pm.hasSystemFeature(PackageManager.FEATURE_FACE), "PackageManager.FEATURE_FACE")
        addOk(results, "biometric_has_iris_hw", pm.hasSystemFeature(PackageManager.FEATURE_IRIS), "PackageManager.FEATURE_IRIS")

        // canAuthenticate(authenticators) exists from R. Below R this block is skipped, so the
        // three can_authenticate keys are absent rather than UNAVAILABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // A null service makes the non-null cast throw, and the catch below handles it.
                val bm = context.getSystemService(Context.BIOMETRIC_SERVICE) as BiometricManager
                // All three queries run before any entry is added. An exception in any of them
                // therefore records only the biometric_manager ERROR and none of the three
                // results.
                val resultStrong = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                val resultWeak = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                val resultDeviceCred = bm.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                addOk(results, "biometric_strong_can_authenticate", biometricResultToString(resultStrong), "BiometricManager.canAuthenticate(BIOMETRIC_STRONG)")
                addOk(results, "biometric_weak_can_authenticate", biometricResultToString(resultWeak), "BiometricManager.canAuthenticate(BIOMETRIC_WEAK)")
                addOk(results, "biometric_device_credential_can_authenticate", biometricResultToString(resultDeviceCred), "BiometricManager.canAuthenticate(DEVICE_CREDENTIAL)")
            } catch (e: Exception) {
                results.add(FieldResult("biometric_manager", null, FieldStatus.ERROR, "BiometricManager", e.message ?: ""))
            }
        }

        try {
            // This block runs on every API level. An exception after the first read keeps the
            // keyguard keys already added and appends a keyguard ERROR.
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            addOk(results, "keyguard_is_device_secure", km.isDeviceSecure, "KeyguardManager.isDeviceSecure()")
            addOk(results, "keyguard_is_locked", km.isKeyguardLocked, "KeyguardManager.isKeyguardLocked()")
            addOk(results, "keyguard_is_secure", km.isKeyguardSecure, "KeyguardManager.isKeyguardSecure()")
        } catch (e: Exception) {
            results.add(FieldResult("keyguard", null, FieldStatus.ERROR, "KeyguardManager", e.message ?: ""))
        }

        return results
    }

    private fun addOk(results: MutableList<FieldResult>, key: String, value: Any?, source: String, notes: String = "") {
        results.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }

    /**
     * This is only called inside the R check in collect. Codes not listed become "CODE_<n>".
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun biometricResultToString(result: Int) = when (result) {
        // Known results get short labels; -1 and -2 are matched as literals with labels of their
        // own.
        BiometricManager.BIOMETRIC_SUCCESS -> "SUCCESS"
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "HW_UNAVAILABLE"
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "NONE_ENROLLED"
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "NO_HARDWARE"
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "SECURITY_UPDATE_REQUIRED"
        -1 -> "STATUS_UNKNOWN"
        -2 -> "UNSUPPORTED"
        else -> "CODE_$result"
    }
}
