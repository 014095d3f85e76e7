package com.elrilor.ui

import com.elrilor.collector.PackageMatrixCollector

/**
 * Stores the whole package matrix, then lifts ten named catalogs to the top level of javaDeepMap,
 * while other keys stay nested only.
 */
internal class PackageMatrixStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val pkgMatrix = PackageMatrixCollector(viewModel.context).collect()
        javaDeepMap["package_matrix"] = pkgMatrix
        // Each catalog is copied only when present and non-null, so any earlier value under that
        // key is left untouched.
        pkgMatrix["system_apks_catalog"]?.let { javaDeepMap["system_apks_catalog"] = it }
        pkgMatrix["user_installed_apks_catalog"]?.let { javaDeepMap["user_installed_apks_catalog"] = it }
        pkgMatrix["apex_packages_catalog"]?.let { javaDeepMap["apex_packages_catalog"] = it }
        pkgMatrix["filesystem_system_apks_inventory"]?.let { javaDeepMap["filesystem_system_apks_inventory"] = it }
        pkgMatrix["filesystem_data_apks_inventory"]?.let { javaDeepMap["filesystem_data_apks_inventory"] = it }
        pkgMatrix["installed_apks_exhaustive_catalog"]?.let { javaDeepMap["installed_apks_exhaustive_catalog"] = it }
        pkgMatrix["system_shared_libraries_catalog"]?.let { javaDeepMap["system_shared_libraries_catalog"] = it }
        pkgMatrix["default_apps_and_system_handlers"]?.let { javaDeepMap["default_apps_and_system_handlers"] = it }
        pkgMatrix["input_methods_catalog"]?.let { javaDeepMap["input_methods_catalog"] = it }
        pkgMatrix["device_admin_and_policy_matrix"]?.let { javaDeepMap["device_admin_and_policy_matrix"] = it }
    }
}
