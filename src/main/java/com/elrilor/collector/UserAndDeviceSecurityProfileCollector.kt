/*
 * Gathers the current user's state from UserManager, the lock-screen state from KeyguardManager,
 * and the admin and storage-encryption state from DevicePolicyManager, each into its own nested
 * map. Every block has its own try, so a failure in one writes only that block's error key and the
 * later blocks still run. A service that returns null just leaves its key out.
 */
package com.elrilor.collector

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserManager

class UserAndDeviceSecurityProfileCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        // 1. UserManager status parameters
        try {
            val um = context.getSystemService(Context.USER_SERVICE) as? UserManager
            if (um != null) {
                val uMap = mutableMapOf<String, Any>()
                uMap["is_system_user"] = um.isSystemUser
                uMap["is_user_unlocked"] = um.isUserUnlocked
                // Checks the user this process runs as.
                uMap["is_user_running"] = um.isUserRunning(Process.myUserHandle())
                uMap["is_user_a_goat"] = um.isUserAGoat
                // Counts the profiles returned by userProfiles, so its size is the profile count
                // reported.
                uMap["user_profiles_count"] = um.userProfiles.size
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        // The inner try makes a failure here drop only this flag, and the rest of
                        // uMap is still stored.
                        uMap["is_managed_profile"] = um.isManagedProfile
                    } catch (e: Throwable) {}
                }
                result["user_manager_profile"] = uMap
            }
        } catch (e: Throwable) {
            result["user_manager_error"] = e.message ?: "Failed"
        }

        // 2. KeyguardManager status parameters
        try {
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            if (km != null) {
                val kMap = mutableMapOf<String, Any>()
                kMap["is_keyguard_secure"] = km.isKeyguardSecure
                kMap["is_keyguard_locked"] = km.isKeyguardLocked
                kMap["is_device_secure"] = km.isDeviceSecure
                kMap["is_device_locked"] = km.isDeviceLocked
                result["keyguard_security_state"] = kMap
            }
        } catch (e: Throwable) {
            result["keyguard_error"] = e.message ?: "Failed"
        }

        // 3. DevicePolicyManager status parameters
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            if (dpm != null) {
                val dpmMap = mutableMapOf<String, Any>()
                // Both owner checks use this app's own package name, so they report on this app
                // only.
                dpmMap["is_device_owner_app"] = dpm.isDeviceOwnerApp(context.packageName)
                dpmMap["is_profile_owner_app"] = dpm.isProfileOwnerApp(context.packageName)
                
                // Active device admins
                val admins = dpm.activeAdmins
                // A null admin list is reported as 0.
                dpmMap["active_admins_count"] = admins?.size ?: 0
                
                // Encrypted storage state
                val encStatus = when (dpm.storageEncryptionStatus) {
                    // Known codes map to their constant names; any other code becomes STATUS_
                    // followed by the number, and the else branch reads storageEncryptionStatus a
                    // second time.
                    DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED -> "ENCRYPTION_STATUS_UNSUPPORTED"
                    DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE -> "ENCRYPTION_STATUS_INACTIVE"
                    DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING -> "ENCRYPTION_STATUS_ACTIVATING"
                    DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE -> "ENCRYPTION_STATUS_ACTIVE"
                    else -> "STATUS_" + dpm.storageEncryptionStatus
                }
                dpmMap["storage_encryption_status"] = encStatus
                result["device_policy_profile"] = dpmMap
            }
        } catch (e: Throwable) {
            result["dpm_error"] = e.message ?: "Failed"
        }

        return result
    }
}
