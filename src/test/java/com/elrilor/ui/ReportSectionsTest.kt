/*
 * Tests the report-building parts of MainViewModel: buildDiagnostics (threat levels, verdict, red
 * flags, health score, issue lists), buildBlocks grouping, and a full run fed with simulated
 * sensor events. diagnosticsFor wraps plain value maps as OK entries, diffs them with buildDiff
 * and passes the diff to buildDiagnostics together with QUESTIONS and a risk list. Each test
 * therefore varies only the values and the risks.
 */
package com.elrilor.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.elrilor.model.LayerEntry
import com.elrilor.model.Question
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ReportSectionsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance for every test method, so each test gets a fresh view
     * model.
     */
    private val vm = MainViewModel(app)

    private fun q(key: String, priority: Int, block: String? = null, category: String = "C") =
        Question(key, category, block = block, priority = priority)

    /**
     * A value exists only for OK entries and equals the key; the source "src:<key>" lets tests
     * check that the source reaches the issue lists.
     */
    private fun layers(vararg pairs: Pair<String, String>) =
        pairs.associate { (key, status) -> key to LayerEntry(key, "C", if (status == "OK") key else null, status, "src:$key") }

    private fun diagnosticsFor(javaValues: Map<String, String>, nativeValues: Map<String, String>, risks: List<String>):
        com.elrilor.model.DiagnosticsReport {
        // Every entry is OK in category "FS", so buildDiff can only yield MATCH or MISMATCH here.
        val j = javaValues.mapValues { (k, v) -> LayerEntry(k, "FS", v, "OK", "J") }
        val n = nativeValues.mapValues { (k, v) -> LayerEntry(k, "FS", v, "OK", "N") }
        return vm.buildDiagnostics(QUESTIONS, j, n, vm.buildDiff(j, n), risks, 1)
    }

    @Test
    fun mismatchesCarryBlockPriorityAndThreatLevel() {
        // The four keys map to QUESTIONS priorities 1, 2, 3 and 5, plus one key with no question;
        // all values differ, so all five mismatch.
        val d = diagnosticsFor(
            mapOf("p1" to "a", "p2" to "a", "p3" to "a", "p5" to "a", "fs_probe:x" to "a"),
            mapOf("p1" to "b", "p2" to "b", "p3" to "b", "p5" to "b", "fs_probe:x" to "b"),
            emptyList()
        )
        val byKey = d.mismatches.associateBy { it.key }
        // Priority sets the threat level: 1 gives CRITICAL, 2 HIGH, 3 MEDIUM and 5 LOW.
        assertEquals("CRITICAL", byKey["p1"]!!.threat_level)
        assertEquals("HIGH", byKey["p2"]!!.threat_level)
        assertEquals("MEDIUM", byKey["p3"]!!.threat_level)
        assertEquals("LOW", byKey["p5"]!!.threat_level)
        assertEquals("KERNEL", byKey["p1"]!!.block)
        assertEquals(5, byKey["p5"]!!.priority)
        // A key without a question takes its category as block and the default priority.
        assertEquals("FS", byKey["fs_probe:x"]!!.block)
        // The default priority falls in the MEDIUM band.
        assertEquals("MEDIUM", byKey["fs_probe:x"]!!.threat_level)
        // The count includes the key that has no question.
        assertEquals(5, d.summary.mismatches_count)
    }

    @Test
    fun verdictHasThreeOutcomes() {
        // Equal values with no risks are CONSISTENT, and one differing value makes the result
        // INCONSISTENT; any risk forces COMPROMISED even when every value matches.
        assertEquals("CONSISTENT", diagnosticsFor(mapOf("p1" to "a"), mapOf("p1" to "a"), emptyList()).verdict)
        assertEquals("INCONSISTENT", diagnosticsFor(mapOf("p1" to "a"), mapOf("p1" to "b"), emptyList()).verdict)
        assertEquals("COMPROMISED", diagnosticsFor(mapOf("p1" to "a"), mapOf("p1" to "a"), listOf("RISK_HOOK")).verdict)
    }

    @Test
    fun oneRedFlagPerDetectedRisk() {
        // With empty layers, flags come only from the risks, one per risk in input order.
        val flags = diagnosticsFor(emptyMap(), emptyMap(), listOf("RISK_ROOT", "RISK_DEVELOPER_MODE")).security_red_flags
        assertEquals(listOf("RISK_ROOT", "RISK_DEVELOPER_MODE"), flags.map { it.trap_name })
        // RISK_ROOT is rated CRITICAL.
        assertEquals("CRITICAL", flags[0].severity)
    }

    @Test
    fun healthScoreAndIssueListsCountBothLayers() {
        val java = layers("a" to "OK", "b" to "PERMISSION_DENIED", "c" to "NOT_IMPLEMENTED")
        val native = layers("a" to "OK", "b" to "OK", "c" to "ERROR", "d" to "UNAVAILABLE")
        val d = vm.buildDiagnostics(emptyList(), java, native, vm.buildDiff(java, native), emptyList(), null)
        // There are 7 entries across both layers (3 Java, 4 native), of which 3 are OK (Java a,
        // native a, native b): 3 / 7 * 100 ≈ 42.86.
        assertEquals(100.0 * 3 / 7, d.health_score_pct, 1e-9)
        // Native b is OK, so only the Java side of b is listed; each issue is tagged with its
        // layer.
        assertEquals(listOf("JAVA:b"), d.permission_denied.map { "${it.layer}:${it.key}" })
        assertEquals(listOf("NATIVE:c"), d.execution_errors.map { "${it.layer}:${it.key}" })
        assertEquals(listOf("NATIVE:d"), d.unavailable_nodes.map { "${it.layer}:${it.key}" })
        assertEquals(listOf("JAVA:c"), d.not_implemented.map { "${it.layer}:${it.key}" })
        assertEquals("src:d", d.unavailable_nodes.single().source)
        // One issue in each of the four lists gives 4.
        assertEquals(4, d.summary.total_issues)
    }

    @Test
    fun blocksGroupByBlockElseCategory() {
        // a and b share the KERNEL block with priorities 3 and 1; c has no block, so it groups
        // under its category MEMORY.
        val questions = listOf(q("a", 3, block = "KERNEL"), q("b", 1, block = "KERNEL"), q("c", 2, category = "MEMORY"))
        val java = layers("a" to "OK", "b" to "ERROR", "c" to "OK")
        val native = layers("a" to "OK", "b" to "OK", "c" to "PERMISSION_DENIED")
        val blocks = vm.buildBlocks(questions, java, native, vm.buildDiff(java, native))
        assertEquals(setOf("KERNEL", "MEMORY"), blocks.keys)
        val kernel = blocks["KERNEL"]!!
        // The block takes its lowest question priority: min(3, 1) = 1.
        assertEquals(1, kernel.priority)
        assertEquals(setOf("a", "b"), kernel.entries.keys)
        assertEquals(2, kernel.summary.total)
        // Only a matches; b has ERROR on Java and OK on native, so it is not a match.
        assertEquals(1, kernel.summary.match_count)
        assertEquals(listOf("b"), kernel.diagnostics!!.error_keys)
        // The entry status joins the Java and native statuses as "java/native".
        assertEquals("OK/OK", kernel.entries["a"]!!.status)
        // c is denied on the native side, which puts it in MEMORY's permission_denied_keys.
        assertEquals(listOf("c"), blocks["MEMORY"]!!.diagnostics!!.permission_denied_keys)
    }

    @Test
    fun sensorEventsDuringARunReachTheDynamicTrace() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The accelerometer is added before the run starts, so the run can find and register on
        // it.
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        val event = SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(1.5f, 2.5f, 3.5f))
            .setTimestamp(42L).build()
        // Collection runs off the test thread; the loop below polls its state until isCollecting
        // turns false.
        vm.startCollection()
        while (vm.state.value.isCollecting) {
            // Events are sent only while the step label begins with "[2/4]", the window in which
            // the test expects the trace to record samples.
            if (vm.state.value.currentStep.startsWith("[2/4]")) {
                // The shadow walks its listener map unlocked while steps (un)register their own.
                try { shadowOf(sm).sendSensorEventToListeners(event) } catch (_: ConcurrentModificationException) {}
            }
            Thread.sleep(5)
        }
        val report = awaitReport(vm)
        val trace = report.getAsJsonObject("dynamic_trace")
        val samples = trace.getAsJsonArray("accelerometer_samples")
        assertTrue(samples.size() > 0)
        val s = samples[0].asJsonObject
        // A sample keeps the event timestamp (42) and the second value (2.5) as y.
        assertEquals(42L, s["timestamp_ns"].asLong)
        assertEquals(2.5f, s["y"].asFloat)
        assertTrue(trace["duration_ms"].asLong > 0)
        assertTrue(trace.getAsJsonArray("memory_jitter_series").size() > 0)
        // The run's other sections are all written.
        for (section in listOf("device_summary", "blocks", "diagnostics", "comparison_and_diagnostics")) {
            assertTrue(section, report.has(section) && !report[section].isJsonNull)
        }
        val summary = report.getAsJsonObject("device_summary")
        assertEquals(android.os.Build.MODEL, summary["model"].asString)
        // The Robolectric device is not reported as rooted.
        assertEquals(false, summary["is_rooted"].asBoolean)
        // The on-screen summary repeats the verdict from the report.
        assertTrue(vm.state.value.summaryText.contains(report.getAsJsonObject("diagnostics")["verdict"].asString))
    }

    companion object {
        /**
         * p1 and p2 carry an explicit KERNEL block; p3 and p5 fall back to their category.
         */
        val QUESTIONS = listOf(
            Question("p1", "C", block = "KERNEL", priority = 1),
            Question("p2", "C", block = "KERNEL", priority = 2),
            Question("p3", "C", priority = 3),
            Question("p5", "C", priority = 5)
        )
    }
}
