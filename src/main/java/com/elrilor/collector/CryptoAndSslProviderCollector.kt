/*
 * Gathers cryptography facts into one flat map in three groups: the installed security providers,
 * the default TLS context's cipher suites and protocols, and StrongBox and AndroidKeyStore status.
 * Each group runs in its own try block. A failure in one group writes an error string under that
 * group's error key and leaves the keys already written by earlier groups or earlier steps in
 * place. Within the keystore group, has_strongbox_keystore_hsm can therefore appear next to
 * keystore_error.
 */
package com.elrilor.collector

import android.content.Context
import android.content.pm.PackageManager
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters

class CryptoAndSslProviderCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val data = mutableMapOf<String, Any?>()

        // 1. Security Provider details
        try {
            val providers: Array<Provider> = Security.getProviders()
            // provider.services is read twice. service_types keeps each type once, in first-seen
            // order, while service_count counts every service. For example, three Cipher and two
            // Signature entries give ["Cipher", "Signature"] and 5.
            val providersList = providers.map { provider ->
                val serviceTypes = provider.services.map { it.type }.distinct()
                mapOf(
                    "name" to provider.name,
                    "version" to provider.version,
                    "info" to provider.info,
                    "service_count" to provider.services.size,
                    "service_types" to serviceTypes
                )
            }
            data["security_providers_list"] = providersList
            data["security_providers_count"] = providers.size
        } catch (t: Throwable) {
            // Throwable also catches Error subclasses. A null message falls back to the fixed
            // text, so the key always holds a String.
            data["providers_error"] = t.message ?: "Failed to list providers"
        }

        // 2. Default SSLContext parameters
        try {
            val defaultContext = SSLContext.getDefault()
            val sslParams: SSLParameters = defaultContext.defaultSSLParameters
            // Null arrays become empty lists, so the count key is still written, as 0, rather than
            // left out.
            val ciphers = sslParams.cipherSuites?.toList() ?: emptyList<String>()
            val protocols = sslParams.protocols?.toList() ?: emptyList<String>()
            
            data["ssl_default_cipher_suites_count"] = ciphers.size
            data["ssl_default_cipher_suites"] = ciphers
            data["ssl_supported_protocols"] = protocols

            // applicationProtocols is only read on API 29 (Q) and above. On older releases the key
            // is left out entirely.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                data["ssl_application_protocols"] = sslParams.applicationProtocols?.toList() ?: emptyList<String>()
            }
        } catch (t: Throwable) {
            data["ssl_params_error"] = t.message ?: "Failed to get SSL params"
        }

        // 3. Keystore/StrongBox HSM status
        try {
            // The StrongBox feature constant exists from API 28 (P). Below that, false is written
            // instead of leaving the key out.
            val hasStrongBox = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
            } else {
                false
            }
            data["has_strongbox_keystore_hsm"] = hasStrongBox

            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // load(null) initialises the keystore without an input stream. If it throws, the
            // provider and type keys are not written, but the StrongBox flag above already is.
            keyStore.load(null)
            data["android_keystore_provider"] = keyStore.provider?.name ?: "UNKNOWN"
            data["android_keystore_type"] = keyStore.type
        } catch (t: Throwable) {
            data["keystore_error"] = t.message ?: "Failed to query KeyStore"
        }

        return data
    }
}
