/*
 * On each call, this step collects display cutout and silicon data using the view model's context
 * and stores it in javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.DisplayCutoutAndSiliconHardwareCollector

internal class DisplayCutoutSiliconStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val displayCutout = DisplayCutoutAndSiliconHardwareCollector(viewModel.context).collect()
        javaDeepMap["display_cutout_and_silicon_matrix"] = displayCutout
        // Flat entries are merged after the nested copy and overwrite earlier keys of the same
        // name.
        javaDeepMap.putAll(displayCutout)
    }
}
