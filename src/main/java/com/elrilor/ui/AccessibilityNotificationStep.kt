/*
 * Invoked as a no-argument function, this step collects accessibility and notification data
 * through the view model's context and writes it to javaDeepMap twice.
 */
package com.elrilor.ui

import com.elrilor.collector.AccessibilityAndNotificationPolicyCollector

internal class AccessibilityNotificationStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val accessNotify = AccessibilityAndNotificationPolicyCollector(viewModel.context).collect()
        // The whole result is kept as one nested value under this key.
        javaDeepMap["accessibility_and_notification_matrix"] = accessNotify
        // Its entries are also copied to the top level, replacing any keys of the same name,
        // including the nested key above.
        javaDeepMap.putAll(accessNotify)
    }
}
