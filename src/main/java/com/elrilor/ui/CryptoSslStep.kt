package com.elrilor.ui

import com.elrilor.collector.CryptoAndSslProviderCollector

internal class CryptoSslStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val cryptoSsl = CryptoAndSslProviderCollector(viewModel.context).collect()
        javaDeepMap["crypto_and_ssl_provider_matrix"] = cryptoSsl
        // This adds a top-level copy of each entry, and because it runs last, colliding keys
        // overwrite the nested matrix.
        javaDeepMap.putAll(cryptoSsl)
    }
}
