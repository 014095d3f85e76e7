package com.elrilor.ui

import com.elrilor.collector.CryptoAlgorithmsExhaustiveCatalogCollector

/**
 * Needs no view model; the catalog collector takes no constructor arguments.
 */
internal class CryptoCatalogStep(private val javaDeepMap: MutableMap<String, Any?>) : () -> Unit {
    override fun invoke() {
        val cryptoCatalog = CryptoAlgorithmsExhaustiveCatalogCollector().collect()
        javaDeepMap["crypto_algorithms_exhaustive_catalog"] = cryptoCatalog
        javaDeepMap.putAll(cryptoCatalog)
    }
}
