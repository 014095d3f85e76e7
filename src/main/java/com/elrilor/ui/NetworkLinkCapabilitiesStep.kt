package com.elrilor.ui

import com.elrilor.collector.NetworkLinkPropertiesAndCapabilitiesCollector

/**
 * This step gathers network link properties and capabilities through the view model's context and
 * writes them into javaDeepMap.
 */
internal class NetworkLinkCapabilitiesStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val netLinkCaps = NetworkLinkPropertiesAndCapabilitiesCollector(viewModel.context).collect()
        // The collector's map is kept whole here.
        javaDeepMap["network_link_and_capabilities_matrix"] = netLinkCaps
        // Every entry is copied flat as well, overwriting any existing key with the same name.
        javaDeepMap.putAll(netLinkCaps)
    }
}
