/*
 * Gathers kernel, network and hardware data without a context and stores it in the shared
 * native-side map, not the Java-side one.
 */
package com.elrilor.ui

import com.elrilor.collector.KernelNetworkAndHardwareCollector

// Kernel, Network, and Hardware Matrix
internal class KernelNetworkAndHardwareStep(
    private val cppDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val kernelNetHw = KernelNetworkAndHardwareCollector().collect()
        cppDeepMap["kernel_network_and_hardware_matrix"] = kernelNetHw
        // Also flattens each entry to top level, replacing colliding keys.
        cppDeepMap.putAll(kernelNetHw)
    }
}
