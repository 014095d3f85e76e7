/*
 * Gathers WebView and system feature data with the view model's context and stores it in the
 * shared Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.WebViewAndSystemFeaturesCollector

// WebView and System Features Matrix
internal class WebViewAndSystemFeaturesStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val webViewFeatures = WebViewAndSystemFeaturesCollector(viewModel.context).collect()
        javaDeepMap["webview_and_system_features_matrix"] = webViewFeatures
        // Runs after the nested write, so every entry also lands at top level and a colliding key
        // is replaced.
        javaDeepMap.putAll(webViewFeatures)
    }
}
