/*
 * Called as a plain function, this step collects telephony hardware data with the view model's
 * context and stores it in javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.TelephonyExhaustiveCollector

internal class TelephonyExhaustiveStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val telephonyExhaustive = TelephonyExhaustiveCollector(viewModel.context).collect()
        javaDeepMap["telephony_hardware_exhaustive_matrix"] = telephonyExhaustive
        // The nested copy is written first, then flat entries overwrite any same-named keys.
        javaDeepMap.putAll(telephonyExhaustive)
    }
}
