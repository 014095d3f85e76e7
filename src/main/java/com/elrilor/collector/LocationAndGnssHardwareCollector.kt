/*
 * Reports the location providers, whether each is enabled, and GNSS hardware details as a nested
 * map instead of FieldResults. A missing LocationManager returns a map holding only a status
 * marker. Per-provider and API 28+ failures are swallowed so that the rest can still be gathered,
 * and an outer catch records any other failure as an error message.
 */
package com.elrilor.collector

import android.content.Context
import android.location.LocationManager
import android.os.Build

class LocationAndGnssHardwareCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val data = mutableMapOf<String, Any?>()
        
        try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (lm == null) {
                data["status"] = "LOCATION_SERVICE_UNAVAILABLE"
                return data
            }

            val locs = mutableMapOf<String, Any?>()
            val providers = lm.allProviders
            locs["all_providers"] = providers
            
            // Check statuses of all available providers individually
            val providersStatus = mutableMapOf<String, Any?>()
            for (p in providers) {
                try {
                    // If this check throws, that provider gets no entry, so the status map can
                    // have fewer keys than all_providers.
                    providersStatus[p] = lm.isProviderEnabled(p)
                } catch (_: Throwable) {}
            }
            locs["providers_enabled_status"] = providersStatus

            // Try advanced location details only if available on API 28+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // These keys are set one at a time, so a throw from a later call keeps
                    // is_location_enabled but leaves out the GNSS entries.
                    locs["is_location_enabled"] = lm.isLocationEnabled
                    locs["gnss_hardware_model_name"] = lm.getGnssHardwareModelName()
                    locs["gnss_year_of_hardware"] = lm.getGnssYearOfHardware()
                } catch (_: Throwable) {}
            }
            // The nested map is attached only here, so an outer failure before this line drops
            // every entry gathered so far.
            data["location_and_gnss_matrix"] = locs

        } catch (t: Throwable) {
            // A throwable with a null message is recorded as "Failed".
            data["location_gnss_error"] = t.message ?: "Failed"
        }

        return data
    }
}
