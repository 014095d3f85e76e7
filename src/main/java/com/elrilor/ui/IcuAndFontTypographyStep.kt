/*
 * Gathers ICU and font typography data with the view model's context and stores it in the shared
 * Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.IcuAndFontTypographyCollector

// ICU and Font Typography Matrix
internal class IcuAndFontTypographyStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val icuTypography = IcuAndFontTypographyCollector(viewModel.context).collect()
        javaDeepMap["icu_and_font_typography_matrix"] = icuTypography
        // Entries are also merged at top level, so an equal key, even the nested one, is
        // overwritten.
        javaDeepMap.putAll(icuTypography)
    }
}
