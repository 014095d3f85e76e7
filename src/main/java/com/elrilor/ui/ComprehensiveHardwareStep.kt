/*
 * Gathers comprehensive hardware data with the view model's context and stores it in the shared
 * Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.ComprehensiveHardwareCollector

// Comprehensive Hardware Matrix
internal class ComprehensiveHardwareStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val compHardware = ComprehensiveHardwareCollector(viewModel.context).collect()
        javaDeepMap["comprehensive_hardware_matrix"] = compHardware
        // Entries are also merged at top level, so a colliding key, even the nested one, is
        // replaced.
        javaDeepMap.putAll(compHardware)
    }
}
