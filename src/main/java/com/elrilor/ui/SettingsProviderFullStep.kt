/*
 * This step stores the full settings provider result under a single javaDeepMap key without
 * flattening it; the map comes first in its constructor.
 */
package com.elrilor.ui

import com.elrilor.collector.SettingsProviderFullCollector

internal class SettingsProviderFullStep(
    private val javaDeepMap: MutableMap<String, Any?>,
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        javaDeepMap["settings_provider_full"] = SettingsProviderFullCollector(viewModel.context).collect()
    }
}
