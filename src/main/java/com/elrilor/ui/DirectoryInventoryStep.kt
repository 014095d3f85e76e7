package com.elrilor.ui

import com.elrilor.collector.DirectoryInventoryCollector

internal class DirectoryInventoryStep(
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        // This is stored under one key only, and no entries are lifted to the top level.
        javaDeepMap["directory_inventory"] = DirectoryInventoryCollector().collect()
    }
}
