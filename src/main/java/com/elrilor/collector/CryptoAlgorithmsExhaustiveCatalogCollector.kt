/*
 * Walks every provider returned by Security.getProviders() in that order, grouping each provider's
 * services by type into sorted algorithm lists. Alongside this it builds a cross-provider summary
 * keyed by service type, whose per-type sets remove algorithms that several providers share. The
 * overall provider and service totals are stored next to the catalog and the summary. Any
 * Throwable raised during the provider walk leaves only the crypto_catalog_error entry in the
 * returned map.
 */
package com.elrilor.collector

import java.security.Security

/**
 * Collects an exhaustive catalog of every installed Security Provider and its corresponding
 * enumerated Cryptography Services and Algorithms.
 */
class CryptoAlgorithmsExhaustiveCatalogCollector {

    fun collect(): Map<String, Any> {
        val results = mutableMapOf<String, Any>()

        try {
            val providers = Security.getProviders()
            val providerList = mutableListOf<Any>()
            val allServiceTypes = mutableMapOf<String, MutableSet<String>>()
            var totalServiceCount = 0

            providers.forEach { provider ->
                val pData = mutableMapOf<String, Any?>()
                pData["name"] = provider.name
                pData["version"] = provider.version
                pData["info"] = provider.info
                
                val services = mutableMapOf<String, MutableList<String>>()
                provider.services.forEach { service ->
                    totalServiceCount++
                    val sType = service.type
                    val algo = service.algorithm
                    
                    // The per-provider list keeps duplicates, but the set in allServiceTypes does
                    // not: if two providers both offer MessageDigest SHA-256, each provider lists
                    // it, while the summary counts it once.
                    services.getOrPut(sType) { mutableListOf() }.add(algo)
                    allServiceTypes.getOrPut(sType) { mutableSetOf() }.add(algo)
                }
                
                val sortedServices = mutableMapOf<String, Any>()
                services.forEach { (k, v) -> sortedServices[k] = v.sorted() }
                pData["services_by_type"] = sortedServices
                // This counts the services a second time from the provider, separately from the
                // totalServiceCount tally.
                pData["total_services"] = provider.services.size
                
                providerList.add(pData)
            }

            results["providers_detailed_catalog"] = providerList
            results["total_security_providers"] = providers.size
            results["total_cryptographic_services"] = totalServiceCount
            
            val summary = mutableMapOf<String, Any>()
            allServiceTypes.forEach { (k, v) -> 
                summary[k] = mapOf("count" to v.size, "algorithms" to v.sorted())
            }
            results["system_crypto_algorithms_summary"] = summary

        } catch (e: Throwable) {
            // A Throwable with no message is recorded as "Failed".
            results["crypto_catalog_error"] = e.message ?: "Failed"
        }

        return results
    }
}
