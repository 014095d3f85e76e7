/*
 * Stores the USB hardware collector's result, gathered with the view model's context, under one
 * key of the Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.UsbHardwareCollector

// USB Hardware
internal class UsbHardwareStep(
    private val javaDeepMap: MutableMap<String, Any?>,
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        javaDeepMap["hardware_usb"] = UsbHardwareCollector(viewModel.context).collect()
    }
}
