/*
 * Lists each security provider as a map of name, version, info, its distinct service types sorted
 * alphabetically, and its total service count. Any failure returns the entries gathered so far
 * instead of throwing, so the list may be partial or empty.
 */
package com.elrilor.collector

import java.security.Security

/**
 * Enumerates the JVM security providers exposed by the device ROM.
 */
class CryptoProvidersCollector {

    fun collect(): List<Map<String, Any?>> {
        val out = mutableListOf<Map<String, Any?>>()
        return try {
            for (p in Security.getProviders()) {
                val services = mutableSetOf<String>()
                for (s in p.services) services.add(s.type)
                out.add(
                    mapOf(
                        "name" to p.name,
                        "version" to p.version,
                        "info" to p.info,
                        "service_types" to services.sorted(),
                        "service_count" to p.services.size,
                    ),
                )
            }
            out
        } catch (_: Throwable) {
            out
        }
    }
}
