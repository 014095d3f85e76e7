package com.elrilor.ui

import com.elrilor.collector.DisplayCutoutAndSiliconHardwareCollector

internal class DisplayCutoutSiliconStep(
    private val model: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val displayCutout = DisplayCutoutAndSiliconHardwareCollector(model.context).collect()
        javaDeepMap["display_cutout_and_silicon_matrix"] = displayCutout
        // Same data stored twice: once nested under the matrix key, once as flat top-level
        // entries.
        javaDeepMap.putAll(displayCutout)
    }
}
