/*
 * This step gathers telephony modem hardware data through the view model's context and adds it to
 * javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.TelephonyModemHardwareCollector

internal class TelephonyModemHardwareStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val telephonyModem = TelephonyModemHardwareCollector(viewModel.context).collect()
        // The whole map is kept as one value.
        javaDeepMap["telephony_modem_hardware_matrix"] = telephonyModem
        // It is also merged entry by entry, and later writes win on key clashes.
        javaDeepMap.putAll(telephonyModem)
    }
}
