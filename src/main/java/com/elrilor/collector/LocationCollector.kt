/*
 * Turns LocationManager provider data into FieldResults: the full provider list, the enabled
 * subset, and the enabled state of the GPS, network and passive providers. Each value passes
 * through collectOk, and any exception keeps the entries already added and appends one ERROR entry
 * keyed "location".
 */
package com.elrilor.collector

import android.content.Context
import android.location.LocationManager
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class LocationCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        try {
            // A hard cast, so a null service throws here and ends up as the ERROR entry below.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val providers = lm.allProviders
            results.collectOk("location_providers", providers, "LocationManager.getAllProviders()")

            // With true, only providers that are currently enabled are returned, so this list is a
            // subset of the one above.
            val enabledProviders = lm.getProviders(true)
            results.collectOk("location_enabled_providers", enabledProviders, "LocationManager.getProviders(enabledOnly=true)")

            // These Boolean results are never null, so they always get status OK.
            results.collectOk("location_gps_enabled", lm.isProviderEnabled(LocationManager.GPS_PROVIDER), "LocationManager.isProviderEnabled(GPS_PROVIDER)")
            results.collectOk("location_network_enabled", lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER), "LocationManager.isProviderEnabled(NETWORK_PROVIDER)")
            results.collectOk("location_passive_enabled", lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER), "LocationManager.isProviderEnabled(PASSIVE_PROVIDER)")

        } catch (e: Exception) {
            // Entries added before the failure stay in the list, and this error entry follows
            // them.
            results.add(FieldResult("location", null, FieldStatus.ERROR, "LocationManager", e.message ?: ""))
        }

        return results
    }

    private fun MutableList<FieldResult>.collectOk(key: String, value: Any?, source: String, notes: String = "") {
        add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }
}
