/*
 * Stores the crypto providers collector's result under one key of the Java-side map, without
 * flattening it.
 */
package com.elrilor.ui

import com.elrilor.collector.CryptoProvidersCollector

// Crypto Providers
internal class CryptoProvidersStep(
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        javaDeepMap["crypto_providers"] = CryptoProvidersCollector().collect()
    }
}
