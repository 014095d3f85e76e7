package com.elrilor.collector

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.NotificationManager
import android.content.Context
import android.view.accessibility.AccessibilityManager

/**
 * Each section has its own try block, so a failure in one still leaves the other's result, with
 * errors recorded under separate keys.
 */
class AccessibilityAndNotificationPolicyCollector(private val context: Context) {

    /**
     * Queries Android's accessibility manager and notification DND statuses.
     * Enumerates if Accessibility Services are active and if user has granted ZEN policy mode access.
     */
    fun collect(): Map<String, Any> {
        val data = mutableMapOf<String, Any>()

        // Accessibility Manager
        try {
            // A null or non-matching service adds no "accessibility_state" key and no error key,
            // so both keys being absent means the service was not available.
            val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            if (accessibilityManager != null) {
                // This map is stored in data only after every query succeeds, so a throw partway
                // through drops all accessibility fields.
                val subMap = mutableMapOf<String, Any>()
                val isEnabled = accessibilityManager.isEnabled
                subMap["is_enabled"] = isEnabled
                val isTouchExplorationEnabled = accessibilityManager.isTouchExplorationEnabled
                subMap["is_touch_exploration_enabled"] = isTouchExplorationEnabled
                
                // Installed and enabled services
                val installedServices = accessibilityManager.installedAccessibilityServiceList
                subMap["installed_services_count"] = installedServices?.size ?: 0
                
                val enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_ALL_MASK
                )
                // The service name falls back to info.id when resolveInfo or serviceInfo is null,
                // so every enabled service appears once in the list.
                val serviceNames = enabledServices?.map { info ->
                    info.resolveInfo?.serviceInfo?.name ?: info.id
                } ?: emptyList()
                // The count is taken from the names list, so it always equals the list length; a
                // null list gives 0 and an empty list.
                subMap["enabled_services_count"] = serviceNames.size
                subMap["enabled_services"] = serviceNames
                
                data["accessibility_state"] = subMap
            }
        } catch (e: Throwable) {
            data["accessibility_error"] = e.message ?: "Failed"
        }

        // Notification Policy
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager != null) {
                val subMap = mutableMapOf<String, Any>()
                
                val areNotificationsEnabled = notificationManager.areNotificationsEnabled()
                subMap["are_notifications_enabled"] = areNotificationsEnabled
                
                val isPolicyAccessGranted = notificationManager.isNotificationPolicyAccessGranted
                subMap["is_notification_policy_access_granted"] = isPolicyAccessGranted
                
                val filter = notificationManager.currentInterruptionFilter
                // Values outside the known constants keep their raw number, so a value n becomes
                // "FILTER_n" instead of being dropped.
                val filterName = when (filter) {
                    NotificationManager.INTERRUPTION_FILTER_ALL -> "INTERRUPTION_FILTER_ALL"
                    NotificationManager.INTERRUPTION_FILTER_ALARMS -> "INTERRUPTION_FILTER_ALARMS"
                    NotificationManager.INTERRUPTION_FILTER_NONE -> "INTERRUPTION_FILTER_NONE"
                    NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "INTERRUPTION_FILTER_PRIORITY"
                    NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> "INTERRUPTION_FILTER_UNKNOWN"
                    else -> "FILTER_$filter"
                }
                subMap["current_interruption_filter"] = filterName
                
                data["notification_policy_state"] = subMap
            }
        } catch (e: Throwable) {
            data["notification_error"] = e.message ?: "Failed"
        }

        return data
    }
}
