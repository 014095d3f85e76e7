/*
 * Gathers deep system state with the view model's context and stores it in the shared Java-side
 * map.
 */
package com.elrilor.ui

import com.elrilor.collector.DeepSystemStateCollector

// Deep System State Matrix
internal class DeepSystemStateStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val deepState = DeepSystemStateCollector(viewModel.context).collect()
        javaDeepMap["deep_system_state_matrix"] = deepState
        // Also copies each entry to top level, replacing any existing value under an equal key.
        javaDeepMap.putAll(deepState)
    }
}
