/*
 * This step collects the OEM framework and store catalog with the view model's context and stores
 * it in javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.OemFrameworkAndStoreCatalogCollector

internal class OemStoreCatalogStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val oemStores = OemFrameworkAndStoreCatalogCollector(viewModel.context).collect()
        javaDeepMap["oem_framework_and_store_catalog"] = oemStores
        // Entries are also merged at the top level, where they replace equal keys.
        javaDeepMap.putAll(oemStores)
    }
}
