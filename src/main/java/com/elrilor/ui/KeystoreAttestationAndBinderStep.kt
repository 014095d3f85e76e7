/*
 * Gathers keystore attestation and binder data with the view model's context and stores it in the
 * shared Java-side map, nested and flattened.
 */
package com.elrilor.ui

import com.elrilor.collector.KeystoreAttestationAndBinderCollector

// Keystore Attestation and Binder Matrix
internal class KeystoreAttestationAndBinderStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val keystoreBinder = KeystoreAttestationAndBinderCollector(viewModel.context).collect()
        javaDeepMap["keystore_attestation_and_binder_matrix"] = keystoreBinder
        // Runs after the nested write, so a collector key equal to the nested key replaces it.
        javaDeepMap.putAll(keystoreBinder)
    }
}
