/*
 * Describes the device's Bluetooth adapter as a list of FieldResult entries: availability, on/off
 * state, scan mode, name, address and LE capabilities. The adapter comes from BluetoothManager,
 * and every later read depends on it. Name and address each catch SecurityException and report
 * PERMISSION_DENIED for that key alone. Any other exception ends collection with one bluetooth
 * ERROR entry after what was already recorded.
 */
package com.elrilor.collector

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager

import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class BluetoothCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        try {
            // The safe cast yields null instead of throwing when the service is missing. A missing
            // service or a missing adapter therefore reaches the UNSUPPORTED branch, which returns
            // one entry with value false.
            val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = bm?.adapter

            if (adapter == null) {
                results.add(FieldResult("bluetooth_available", false, FieldStatus.UNSUPPORTED, "BluetoothAdapter.getDefaultAdapter()", "Device does not support Bluetooth"))
                return results
            }

            addOk(results, "bluetooth_available", true, "BluetoothAdapter")
            addOk(results, "bluetooth_enabled", adapter.isEnabled, "BluetoothAdapter.isEnabled()")

            // State and scan mode have no catch of their own. An exception here, including
            // SecurityException, goes to the outer catch and leaves out the name, address and all
            // LE keys.
            val state = adapter.state
            addOk(results, "bluetooth_state", bluetoothStateToString(state), "BluetoothAdapter.getState()")

            val scanMode = adapter.scanMode
            addOk(results, "bluetooth_scan_mode", scanModeToString(scanMode), "BluetoothAdapter.getScanMode()")

            try {
                addOk(results, "bluetooth_name", adapter.name, "BluetoothAdapter.getName()")
            } catch (e: SecurityException) {
                results.add(FieldResult("bluetooth_name", null, FieldStatus.PERMISSION_DENIED, "BluetoothAdapter.getName()", "Requires BLUETOOTH_CONNECT"))
            }

            try {
                val addr = adapter.address
                // This fixed placeholder address is recorded as HIDDEN; any other non-null address
                // is OK, and a null one is UNAVAILABLE.
                if (addr == "02:00:00:00:00:00") {
                    results.add(FieldResult("bluetooth_address", addr, FieldStatus.HIDDEN, "BluetoothAdapter.getAddress()", "Android 6+ hides real Bluetooth MAC"))
                } else {
                    addOk(results, "bluetooth_address", addr, "BluetoothAdapter.getAddress()")
                }
            } catch (e: SecurityException) {
                results.add(FieldResult("bluetooth_address", null, FieldStatus.PERMISSION_DENIED, "BluetoothAdapter.getAddress()", "Requires BLUETOOTH_CONNECT"))
            }

            // The LE feature flag comes from PackageManager and the four PHY and advertising flags
            // come from the adapter. All are booleans, so they are OK whenever reached.
            addOk(results, "bluetooth_le_supported", context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE), "PackageManager.FEATURE_BLUETOOTH_LE")
            addOk(results, "bluetooth_le_2m_phy_supported", adapter.isLe2MPhySupported, "BluetoothAdapter.isLe2MPhySupported()")
            addOk(results, "bluetooth_le_coded_phy_supported", adapter.isLeCodedPhySupported, "BluetoothAdapter.isLeCodedPhySupported()")
            addOk(results, "bluetooth_le_extended_advertising_supported", adapter.isLeExtendedAdvertisingSupported, "BluetoothAdapter.isLeExtendedAdvertisingSupported()")
            addOk(results, "bluetooth_le_periodic_advertising_supported", adapter.isLePeriodicAdvertisingSupported, "BluetoothAdapter.isLePeriodicAdvertisingSupported()")

        } catch (e: Exception) {
            results.add(FieldResult("bluetooth", null, FieldStatus.ERROR, "BluetoothAdapter", e.message ?: ""))
        }

        return results
    }

    private fun addOk(results: MutableList<FieldResult>, key: String, value: Any?, source: String, notes: String = "") {
        results.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }

    /**
     * An unmatched state becomes STATE_<n>, for example STATE_5.
     */
    private fun bluetoothStateToString(state: Int) = when (state) {
        BluetoothAdapter.STATE_ON -> "ON"
        BluetoothAdapter.STATE_OFF -> "OFF"
        BluetoothAdapter.STATE_TURNING_ON -> "TURNING_ON"
        BluetoothAdapter.STATE_TURNING_OFF -> "TURNING_OFF"
        else -> "STATE_$state"
    }

    /**
     * An unmatched scan mode becomes MODE_<n>.
     */
    private fun scanModeToString(mode: Int) = when (mode) {
        BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE -> "CONNECTABLE_DISCOVERABLE"
        BluetoothAdapter.SCAN_MODE_CONNECTABLE -> "CONNECTABLE"
        BluetoothAdapter.SCAN_MODE_NONE -> "NONE"
        else -> "MODE_$mode"
    }
}
