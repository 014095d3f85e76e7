package com.elrilor.ui

import android.os.Looper
import android.widget.TextView
import com.elrilor.R
import com.elrilor.model.QuestionBank
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until the run ends; returns the report the run wrote. */
internal fun awaitReport(vm: MainViewModel): JsonObject {
    // Robolectric fakes System's clocks; Instant reads the real one.
    val deadline = Instant.now().plusSeconds(300)
    while (vm.state.value.isCollecting && Instant.now().isBefore(deadline)) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
    val s = vm.state.value
    assertEquals(null, s.error)
    assertTrue(s.isComplete)
    val file = File(s.uploadStatus.substringAfter(": "))
    return JsonParser.parseString(file.readText()).asJsonObject
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRunsACollectionAndShowsTheSavedReport() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btn_start)!!.performClick()
        val report = awaitReport(activity.viewModel)

        fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
        assertEquals("Hoàn tất", text(R.id.progress_label))
        assertTrue(text(R.id.summary_text).contains("Câu hỏi: ${QuestionBank.ALL.size}"))
        assertTrue(text(R.id.status_text).contains("device_profile_"))

        val questions = QuestionBank.ALL.map { it.key }
        val javaKeys = report.getAsJsonArray("java_layer").map { it.asJsonObject["key"].asString }
        val nativeKeys = report.getAsJsonArray("native_layer").map { it.asJsonObject["key"].asString }
        assertTrue(javaKeys.containsAll(questions) && nativeKeys.containsAll(questions))
        assertEquals((javaKeys + nativeKeys).toSet().size, report.getAsJsonArray("diff").size())
        assertEquals(questions.size, report.getAsJsonObject("stats")["total_questions"].asInt)
        assertTrue(report.getAsJsonObject("stats")["match_count"].asInt > 0)

        // Every step leaves its key in the deep maps.
        val javaDeep = report.getAsJsonObject("java").getAsJsonObject("deep_ground_truth")
        val cppDeep = report.getAsJsonObject("cpp").getAsJsonObject("deep_ground_truth")
        for (key in STEP_KEYS) assertTrue(key, javaDeep.has(key))
        for (key in listOf("exhaustive_filesystem_matrix", "system_and_apk_integrity_hashes",
                "kernel_network_and_hardware_matrix", "opengl_hardware_limits_matrix", "uname_sysname")) {
            assertTrue(key, cppDeep.has(key))
        }
        assertTrue(report.getAsJsonObject("cpp").getAsJsonObject("properties_map").has("mounts"))
    }

    companion object {
        val STEP_KEYS = """accessibility_and_notification_matrix advanced_network_and_ble_matrix
            audio_hardware_and_latency_matrix audio_system_exhaustive_matrix battery_and_power_hardware_deep_matrix
            camera_hal3_characteristics_matrix cellular_towers_and_signals_matrix comprehensive_hardware_matrix
            configuration_and_screen_metrics_matrix crypto_algorithms_exhaustive_catalog crypto_providers
            crypto_and_ssl_provider_matrix deep_system_state_matrix directory_inventory
            display_cutout_and_silicon_matrix display_hdr_and_cutout_matrix display_vsync_and_choreographer_matrix
            drm_silicon_security_matrix ram_total_bytes haptic_primitives_and_durations_matrix
            hardware_sensors_detailed high_frequency_imu_sensor_dynamics icu_and_font_typography_matrix
            input_devices_deep_motion_matrix keystore_attestation_and_binder_matrix location_and_gnss_hardware_matrix
            mediacodec_silicon_capabilities_matrix microphone_and_audio_silicon_matrix negative_system_properties
            network_link_and_capabilities_matrix oem_framework_and_store_catalog package_matrix
            power_thermal_and_color_mode_matrix runtime_process_state settings_provider_full shell_command_matrix
            shopee_risk_and_tongdun_assessment_matrix storage_volume_architecture_matrix
            system_packages_and_shared_uids_matrix system_properties_full_reflection_matrix
            telephony_hardware_exhaustive_matrix telephony_modem_hardware_matrix touch_and_force_ground_truth
            touch_kinematics_calibration uncalibrated_sensors_mems_matrix hardware_usb user_and_device_security_matrix
            uwb_and_advanced_sensors_matrix webview_and_system_features_matrix wifi_and_bluetooth_exhaustive_matrix"""
            .split(Regex("\\s+"))
    }
}
