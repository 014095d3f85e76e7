/*
 * This step reads configuration and screen metrics via the view model's context and places them in
 * javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.ConfigurationAndScreenMetricsCollector

internal class ConfigurationScreenMetricsStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val configMetrics = ConfigurationAndScreenMetricsCollector(viewModel.context).collect()
        // The result is stored as a single nested value.
        javaDeepMap["configuration_and_screen_metrics_matrix"] = configMetrics
        // It is also spread flat into the map, where later writes win over any keys already
        // present.
        javaDeepMap.putAll(configMetrics)
    }
}
