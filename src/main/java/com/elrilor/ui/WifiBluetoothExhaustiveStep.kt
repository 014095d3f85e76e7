/*
 * Invoked as a function, this step collects Wi-Fi and Bluetooth data through the view model's
 * context and records it in javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.WifiAndBluetoothExhaustiveCollector

internal class WifiBluetoothExhaustiveStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val wifiBtExhaustive = WifiAndBluetoothExhaustiveCollector(viewModel.context).collect()
        javaDeepMap["wifi_and_bluetooth_exhaustive_matrix"] = wifiBtExhaustive
        // Every entry is also copied to the top level, replacing same-named keys, including the
        // nested key itself.
        javaDeepMap.putAll(wifiBtExhaustive)
    }
}
