package com.elrilor.jni

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.zip.CRC32
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeCollectorTest {
    // The stand-in in stubs/ reads the file that ELRILOR_PROPS names (the pom sets it).
    private val props = File(System.getenv("ELRILOR_PROPS")!!)
    private val dir = Files.createTempDirectory("elrilor").toFile()

    @Before
    fun writeProps() {
        props.parentFile!!.mkdirs()
        props.writeText("# test properties\nro.product.brand=ElrilorTest\nro.board.platform=testboard\n")
    }

    @After
    fun cleanUp() {
        props.delete()
        dir.deleteRecursively()
    }

    @Test
    fun executeInstructionStatuses() {
        val f = File(dir, "info.txt").apply { writeText("Hardware : Foo\nModel : \"X\\1\" \u00e9\n") }
        val read = NativeCollector.executeInstruction("READ_FILE", mapOf("path" to f.path))
        assertEquals("OK", read.status)
        // Bytes outside printable ASCII come back one char per byte (\u00XX); quotes and backslashes as they are.
        assertEquals(String(f.readBytes(), Charsets.ISO_8859_1), read.value)
        assertEquals("\"X\\1\" \u00c3\u00a9",
            NativeCollector.executeInstruction("FILE_KEY_VALUE", mapOf("path" to f.path, "key" to "model", "delim" to ":")).value)
        assertEquals("UNAVAILABLE",
            NativeCollector.executeInstruction("FILE_KEY_VALUE", mapOf("path" to f.path, "key" to "serial")).status)
        val sysconf = NativeCollector.executeInstruction("SYSCONF", mapOf("constant" to "NPROCESSORS_ONLN"))
        assertEquals(NativeResultOk(Runtime.getRuntime().availableProcessors().toString()), sysconf.okValue())
        assertEquals("UNSUPPORTED", NativeCollector.executeInstruction("SYSCONF", mapOf("constant" to "NOPE")).status)
        assertEquals(NativeResultOk("ElrilorTest"),
            NativeCollector.executeInstruction("SYSPROP", mapOf("prop" to "ro.product.brand")).okValue())
        val absent = NativeCollector.executeInstruction("SYSPROP", mapOf("prop" to "ro.product.model"))
        assertEquals("UNAVAILABLE", absent.status)
        assertNull(absent.value)
        val missing = NativeCollector.executeInstruction("READ_FILE", mapOf("path" to "/nonexistent/elrilor"))
        assertEquals("UNAVAILABLE", missing.status)
        assertTrue(missing.notes.contains("errno=2"))
        assertEquals("UNSUPPORTED", NativeCollector.executeInstruction("NO_SUCH_METHOD", null).status)
    }

    private data class NativeResultOk(val value: String?)
    private fun NativeCollector.NativeResult.okValue() = if (status == "OK") NativeResultOk(value) else null

    @Test
    fun probePathsReportsExistingMissingAndUnreadable() {
        val f = File(dir, "probe.bin").apply { writeBytes(ByteArray(10)) }
        // drop_caches is write-only (0200), even for root.
        val unreadable = "/proc/sys/vm/drop_caches"
        val missing = "/nonexistent/elrilor"
        val r = NativeCollector.probePaths(listOf(f.path, missing, unreadable))
        val ok = r[f.path] as Map<*, *>
        assertEquals(true, ok["exists"])
        assertEquals(0, ok["access_r"])
        assertEquals(10, ok["size"])
        assertEquals("OK", ok["open_status"])
        assertEquals("0" + "%06o".format(Files.getAttribute(f.toPath(), "unix:mode") as Int), ok["mode"])
        val gone = r[missing] as Map<*, *>
        assertEquals(false, gone["exists"])
        assertEquals(2, gone["access_f_errno"])
        assertEquals(2, gone["open_errno"])
        assertNull(gone["mode"])
        val denied = r[unreadable] as Map<*, *>
        assertEquals(true, denied["exists"])
        assertEquals(-1, denied["access_r"])
        assertEquals(13, denied["access_r_errno"])
        assertEquals(13, denied["open_errno"])
    }

    @Test
    fun computeFileHashMatchesJava() {
        val bytes = ByteArray(200_000) { (it * 31 % 251).toByte() }
        val f = File(dir, "data.bin").apply { writeBytes(bytes) }
        val h = NativeCollector.computeFileHash(f.path)
        assertEquals("true", h["exists"])
        assertEquals(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }, h["sha256"])
        assertEquals("%08x".format(CRC32().apply { update(bytes) }.value), h["crc32"])
        assertEquals(200_000, (h["size_bytes"] as Number).toInt())
        assertEquals(f.lastModified() / 1000, (h["last_modified"] as Number).toLong() / 1000)
        assertEquals("false", NativeCollector.computeFileHash("/nonexistent/elrilor")["exists"])
        // A readable node that cannot be hashed (a directory) keeps exists "true" with an error.
        val d = NativeCollector.computeFileHash(dir.path)
        assertEquals("true", d["exists"])
        assertTrue(d.containsKey("error"))
    }

    @Test
    fun clockSnapshotIsOrderedRawRealtimeBoottimeMonotonic() {
        // Robolectric fakes System.currentTimeMillis; Instant reads the real clock.
        val before = Instant.now().toEpochMilli()
        val a = NativeCollector.getClockSnapshot()
        val b = NativeCollector.getClockSnapshot()
        assertEquals(4, a.size)
        assertTrue(a[1] / 1_000_000 >= before - 1000 && a[1] / 1_000_000 <= Instant.now().toEpochMilli() + 1000)
        // Boot time includes suspend, so it never trails monotonic (read just after it) by more than 1 ms.
        assertTrue(a[2] >= a[3] - 1_000_000)
        for (i in 0 until 4) assertTrue(b[i] >= a[i])
    }

    @Test
    fun inventoryDirectoryListsTypes() {
        File(dir, "a.txt").writeText("abc")
        File(dir, "sub").mkdir()
        Files.createSymbolicLink(File(dir, "link").toPath(), File(dir, "a.txt").toPath())
        val entries = NativeCollector.inventoryDirectory(dir.path).associateBy { it["name"] }
        assertEquals(setOf("a.txt", "sub", "link"), entries.keys)
        assertEquals("file", entries["a.txt"]!!["type"])
        assertEquals(3, entries["a.txt"]!!["size"])
        assertEquals("dir", entries["sub"]!!["type"])
        assertEquals("link", entries["link"]!!["type"])
        assertEquals(emptyList<Any>(), NativeCollector.inventoryDirectory("/nonexistent/elrilor"))
    }

    @Test
    fun collectAllMergesTheSevenCollectors() {
        val (data, errors) = NativeCollector.collectAll()
        assertEquals(emptyList<String>(), errors)
        assertEquals("ElrilorTest", data["ro.product.brand"])
        for (key in listOf("network_interfaces", "cpu_cores_online", "timing_clocks", "process_pid",
                "loaded_libraries", "mounts")) {
            assertTrue(key, data[key] != null)
        }
        assertEquals(ProcessHandle.current().pid().toInt(), data["process_pid"])
        assertTrue((data["loaded_libraries"] as List<*>).any { it.toString().endsWith("libelrilor_native.so") })
    }

    @Test
    fun deepProbesReturnContent() {
        val probes = NativeCollector::class.java.declaredMethods.filter {
            it.parameterCount == 0 && Map::class.java.isAssignableFrom(it.returnType) && it.name.startsWith("get")
        }
        assertTrue(probes.size > 30)
        for (m in probes) {
            val r = m.invoke(NativeCollector) as Map<*, *>
            assertTrue(m.name, r.isNotEmpty())
        }
        val deep = NativeCollector.collectDeepGroundTruth()
        assertEquals("testboard", (deep["build_properties"] as Map<*, *>)["ro.board.platform"])
        assertFalse(deep.containsKey("error"))
        val audit = NativeCollector.getKernelDirectSvcAndVulnerabilities()
        assertEquals(true, audit["all_agree"])
        val status = NativeCollector.getKernelAuditTrapsAndGroundTruth()
        assertEquals("0", status["tracer_pid"])
    }
}
