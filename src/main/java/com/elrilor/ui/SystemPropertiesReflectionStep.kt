/*
 * This step reads system properties through a collector built with no arguments and records the
 * resulting map in javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.SystemPropertiesFullReflectionCollector

internal class SystemPropertiesReflectionStep(
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val sysPropsFull = SystemPropertiesFullReflectionCollector().collect()
        javaDeepMap["system_properties_full_reflection_matrix"] = sysPropsFull
        // The properties are nested under one key and also spread flat into the map.
        javaDeepMap.putAll(sysPropsFull)
    }
}
