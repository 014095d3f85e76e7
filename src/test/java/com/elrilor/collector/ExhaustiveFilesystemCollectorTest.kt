package com.elrilor.collector

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExhaustiveFilesystemCollectorTest {
    @Test
    fun bothLayersGradeEachProbedPath() {
        val fs = ExhaustiveFilesystemCollector()
        val (java, native) = fs.collect()
        assertEquals(java.keys, native.keys)
        assertEquals("OK", java["fs_probe:proc_version"]!!.status)
        assertEquals("OK", native["fs_probe:proc_version"]!!.status)
        val probe = native["fs_probe:proc_version"]!!.value as Map<*, *>
        assertEquals(true, probe["exists"])
        assertEquals("0100444", probe["mode"])
        assertEquals("FILE_NOT_FOUND", java["fs_probe:system_bin_su"]!!.status)
        assertEquals("FILE_NOT_FOUND", native["fs_probe:system_bin_su"]!!.status)
        assertEquals("access(F_OK) failed (errno=2)", native["fs_probe:system_bin_su"]!!.notes)
        assertEquals(setOf("java", "native"), (fs.rawMatrix["/proc/version"] as Map<*, *>).keys)
    }
}
