/*
 * On each call, this step collects system packages and shared UIDs using the view model's context
 * and stores them in javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.SystemPackagesAndSharedUidsCollector

internal class SystemPackagesStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val systemPkgs = SystemPackagesAndSharedUidsCollector(viewModel.context).collect()
        javaDeepMap["system_packages_and_shared_uids_matrix"] = systemPkgs
        // The flat merge follows the nested put and overwrites any clashing keys.
        javaDeepMap.putAll(systemPkgs)
    }
}
