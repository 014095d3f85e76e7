/*
 * Gathers display HDR and cutout data with the view model's context and stores it in the Java-side
 * map.
 */
package com.elrilor.ui

import com.elrilor.collector.DisplayHdrAndCutoutCollector

// Display HDR and Cutout Matrix
internal class DisplayHdrAndCutoutStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val displayHdr = DisplayHdrAndCutoutCollector(viewModel.context).collect()
        javaDeepMap["display_hdr_and_cutout_matrix"] = displayHdr
        // Also flattens entries to top level, so a key equal to the nested one replaces it.
        javaDeepMap.putAll(displayHdr)
    }
}
