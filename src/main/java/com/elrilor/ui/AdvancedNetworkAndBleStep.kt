/*
 * Gathers network and BLE data with the view model's context and stores it in the shared Java-side
 * map.
 */
package com.elrilor.ui

import com.elrilor.collector.AdvancedNetworkAndBleCollector

// Advanced Network and BLE Matrix
internal class AdvancedNetworkAndBleStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val netBle = AdvancedNetworkAndBleCollector(viewModel.context).collect()
        javaDeepMap["advanced_network_and_ble_matrix"] = netBle
        // Each entry is also merged at top level, so a colliding key, even the nested one, is
        // overwritten.
        javaDeepMap.putAll(netBle)
    }
}
