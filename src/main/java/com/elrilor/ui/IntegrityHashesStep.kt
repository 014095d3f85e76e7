package com.elrilor.ui

import com.elrilor.collector.SystemAndApkIntegrityHashesCollector

/**
 * Splits one integrity result between the native and Java maps, and keeps the full result only in
 * cppDeepMap.
 */
internal class IntegrityHashesStep(
    private val viewModel: MainViewModel,
    private val cppDeepMap: MutableMap<String, Any?>,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val integrityHashes = SystemAndApkIntegrityHashesCollector(viewModel.context).collect()
        cppDeepMap["system_and_apk_integrity_hashes"] = integrityHashes
        // Absent or null sub-results are skipped, so neither map gets a null entry for these keys.
        integrityHashes["system_core_integrity_hashes"]?.let { cppDeepMap["system_core_integrity_hashes"] = it }
        integrityHashes["system_framework_jars_inventory"]?.let { javaDeepMap["system_framework_jars_inventory"] = it }
        integrityHashes["exhaustive_framework_jars_inventory"]?.let { javaDeepMap["exhaustive_framework_jars_inventory"] = it }
        integrityHashes["exhaustive_native_so_inventory"]?.let { cppDeepMap["exhaustive_native_so_inventory"] = it }
        integrityHashes["system_security_ca_certificates_inventory"]?.let { javaDeepMap["system_security_ca_certificates_inventory"] = it }
        integrityHashes["kernel_crypto_and_keyring_inventory"]?.let { cppDeepMap["kernel_crypto_and_keyring_inventory"] = it }
        integrityHashes["target_apks_integrity_matrix"]?.let { javaDeepMap["target_apks_integrity_matrix"] = it }
    }
}
