package com.elrilor.ui

import com.elrilor.collector.NegativeSyspropCollector

internal class NegativeSyspropStep(
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        // This is a single nested entry, and any earlier value under this key is replaced.
        javaDeepMap["negative_system_properties"] = NegativeSyspropCollector().collect()
    }
}
