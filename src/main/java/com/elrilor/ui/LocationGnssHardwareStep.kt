/*
 * Invoked as a function, this step collects location and GNSS hardware data using the view model's
 * context and stores it in javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.LocationAndGnssHardwareCollector

internal class LocationGnssHardwareStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val locationGnss = LocationAndGnssHardwareCollector(viewModel.context).collect()
        javaDeepMap["location_and_gnss_hardware_matrix"] = locationGnss
        // Merging after the nested put lets an equal key in the result replace it.
        javaDeepMap.putAll(locationGnss)
    }
}
