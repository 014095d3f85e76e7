/*
 * Gathers cellular tower and signal data with the view model's context and stores it in the shared
 * Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.CellularTowersAndSignalsCollector

// Cellular Towers and Signals Matrix
internal class CellularTowersAndSignalsStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val cellTowers = CellularTowersAndSignalsCollector(viewModel.context).collect()
        javaDeepMap["cellular_towers_and_signals_matrix"] = cellTowers
        // Entries are also flattened to top level, replacing any colliding key, the nested one
        // written just above included.
        javaDeepMap.putAll(cellTowers)
    }
}
