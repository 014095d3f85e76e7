/*
 * Lists the devices attached to the USB host port through UsbManager, reduced to their ids, class
 * and interface count, and reports whether any USB accessory is present. A missing service leaves
 * the map empty.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.usb.UsbManager

class UsbHardwareCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        try {
            val um = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            if (um != null) {
                val devList = um.deviceList.values.map { dev ->
                    mapOf(
                        "device_name" to dev.deviceName,
                        "vendor_id" to dev.vendorId,
                        "product_id" to dev.productId,
                        "device_class" to dev.deviceClass,
                        "device_subclass" to dev.deviceSubclass,
                        "interface_count" to dev.interfaceCount
                    )
                }
                result["usb_device_count"] = devList.size
                result["usb_devices"] = devList

                // Check for attached USB accessories
                val accList = um.accessoryList
                // The null check guards an accessory list that may be absent.
                result["has_accessory"] = accList != null && accList.isNotEmpty()
            }
        } catch (e: Throwable) {
            // A failure writes a device count of 0 and an empty list and omits has_accessory, so
            // to a caller it looks like no devices are attached.
            result["usb_device_count"] = 0
            result["usb_devices"] = emptyList<Any>()
        }

        return result
    }
}
