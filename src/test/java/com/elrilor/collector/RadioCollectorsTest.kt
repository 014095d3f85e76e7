package com.elrilor.collector

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import com.elrilor.model.FieldStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioCollectorsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun telephonyWithoutPhoneStateMarksEachPrivilegedFieldAndGoesOn() {
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setReadPhoneStatePermission(false)
        val byKey = TelephonyCollector(app).collect().associateBy { it.key }
        assertEquals(FieldStatus.PERMISSION_DENIED, byKey["network_type"]!!.java_status)
        assertEquals(FieldStatus.OK, byKey["is_network_roaming"]!!.java_status)
        assertEquals(FieldStatus.PERMISSION_DENIED, byKey["imei"]!!.java_status)
        assertEquals(null, byKey["telephony"])
    }

    @Test
    fun leSupportFollowsTheFeatureNotTheAdapterState() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        val le = { BluetoothCollector(app).collect().single { it.key == "bluetooth_le_supported" }.value }
        assertEquals(false, le())
        shadowOf(adapter).setEnabled(false)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        assertEquals(true, le())
    }
}
