/*
 * Checks four behaviours of MainViewModel: how buildDiff sorts paired Java and native entries,
 * which keys collectFullHardwareMirror returns, that a step which throws is recorded while the run
 * continues, and that startCollection is ignored while a run is in progress. The last two tests
 * hand the view model a ContextWrapper with one call overridden, either to throw or to block. They
 * then read the finished JSON report through awaitReport.
 */
package com.elrilor.ui

import android.content.ContextWrapper
import android.content.pm.PackageManager
import com.elrilor.model.LayerEntry
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Category and source are fixed, so each diff outcome below depends only on status and value.
     */
    private fun entry(key: String, status: String, value: Any?) = LayerEntry(key, "C", value, status, "src")

    @Test
    fun diffHasFiveOutcomes() {
        // Each Java key is paired with a native entry chosen to produce one outcome; "same"
        // carries spaces and a newline around 42 while native has "42", so a MATCH shows that
        // values are compared after trimming.
        val java = mapOf(
            "same" to entry("same", "OK", " 42\n"),
            "differ" to entry("differ", "OK", "a"),
            "java_only" to entry("java_only", "OK", "j"),
            "native_only" to entry("native_only", "UNAVAILABLE", null),
            "neither" to entry("neither", "ERROR", null)
        )
        // "extra" has no Java entry and a PERMISSION_DENIED status, yet it still ends as
        // BOTH_UNAVAILABLE, so a missing entry and any non-OK status on both sides fall into the
        // same outcome.
        val native = mapOf(
            "same" to entry("same", "OK", "42"),
            "differ" to entry("differ", "OK", "b"),
            "java_only" to entry("java_only", "UNAVAILABLE", null),
            "native_only" to entry("native_only", "OK", "n"),
            "extra" to entry("extra", "PERMISSION_DENIED", null)
        )
        // Rows are indexed by key; every key occurs once in the union of both maps.
        val diff = MainViewModel(app).buildDiff(java, native).associateBy { it.key }
        assertEquals("MATCH", diff["same"]!!.match)
        assertEquals("MISMATCH", diff["differ"]!!.match)
        // The note quotes both raw values in a fixed Java-then-Native order.
        assertEquals("Java='a' vs Native='b'", diff["differ"]!!.mismatch_note)
        assertEquals("JAVA_ONLY", diff["java_only"]!!.match)
        assertEquals("NATIVE_ONLY", diff["native_only"]!!.match)
        assertEquals("BOTH_UNAVAILABLE", diff["neither"]!!.match)
        assertEquals("BOTH_UNAVAILABLE", diff["extra"]!!.match)
        // A matching row carries an empty note, not a null one.
        assertEquals("", diff["same"]!!.mismatch_note)
    }

    @Test
    fun fullHardwareMirrorTakesEveryFieldCollector() {
        val mirror = MainViewModel(app).collectFullHardwareMirror(app)
        // One key from each of the 26 FieldResult collectors.
        val keys = """account_types audio_mode battery biometric_has_fingerprint_hw bluetooth_available brand
            camera_count cpu_available_processors width_px display_count vibrator_count android_id
            input_device_count locale_language location_providers codec_total_count ram_total_bytes nfc_available
            gl_vendor package_total_count proc_self_maps_line_count sensor_count external_storage_state
            sysprop_ro_product_brand network_operator uwb_hardware_available""".split(Regex("\\s+"))
        // Splitting on any run of whitespace absorbs the line breaks and indentation; the count
        // guard fails first if a token is lost or merged.
        assertEquals(26, keys.size)
        // The key is the assertion message, so a failure names the collector that is missing.
        for (key in keys) assertTrue(key, mirror.containsKey(key))
        assertEquals(android.os.Build.MODEL, mirror["model"])
    }

    @Test
    fun aFailingStepIsRecordedAndTheRunGoesOn() {
        // Only getPackageManager throws; every other context call still reaches the real
        // application.
        val broken = object : ContextWrapper(app) {
            override fun getPackageManager(): PackageManager = throw IllegalStateException("no package manager")
        }
        val vm = MainViewModel(broken)
        vm.startCollection()
        val report = awaitReport(vm)
        val errors = report.getAsJsonArray("collection_errors").map { it.asString }
        // Errors are recorded as "[Step/<name>] <exception simple name>: <message>".
        assertTrue(errors.toString(), errors.contains("[Step/PackageMatrix] IllegalStateException: no package manager"))
        // Steps after the failing one still ran.
        val javaDeep = report.getAsJsonObject("java").getAsJsonObject("deep_ground_truth")
        // This key under java.deep_ground_truth is the evidence that a later step ran.
        assertTrue(javaDeep.has("wifi_and_bluetooth_exhaustive_matrix"))
    }

    @Test
    fun startWhileRunningStartsNoSecondRun() {
        // writing signals that the run has reached the report folder request; release keeps the
        // run's thread blocked there until the test lets it go.
        val writing = CountDownLatch(1)
        val release = CountDownLatch(1)
        val reportsWritten = AtomicInteger()
        // The run asks for the report folder (type null) once, at [4/4]; hold it there.
        val held = object : ContextWrapper(app) {
            override fun getExternalFilesDir(type: String?): File? {
                // Typed folder requests pass straight through, so other steps are neither held nor
                // counted.
                if (type != null) return super.getExternalFilesDir(type)
                reportsWritten.incrementAndGet()
                writing.countDown()
                release.await()
                return super.getExternalFilesDir(type)
            }
        }
        val vm = MainViewModel(held)
        vm.startCollection()
        writing.await()
        // The state is captured while the run is blocked; equality after the second start shows
        // that the call changed nothing.
        val during = vm.state.value
        vm.startCollection()
        assertEquals(during, vm.state.value)
        release.countDown()
        awaitReport(vm)
        // Exactly one report folder request proves that the second start launched no run of its
        // own.
        assertEquals(1, reportsWritten.get())
    }
}
