package com.elrilor.collector

import com.elrilor.model.QuestionBank
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DualSpaceCollectorTest {
    @Test
    fun everyQuestionGetsBothLayersAndProgressIsReported() {
        val context = RuntimeEnvironment.getApplication()
        val qs = QuestionBank.reload(context)
        val calls = mutableListOf<Triple<Int, Int, String>>()
        val result = DualSpaceCollector(context).collect { cur, total, key -> calls += Triple(cur, total, key) }
        for (q in qs) {
            assertEquals(q.key, result.javaMap[q.key]!!.key)
            assertEquals(q.key, result.nativeMap[q.key]!!.key)
        }
        assertEquals(Triple(qs.size, qs.size, qs.last().key), calls.last())
        // Both layers read the same file: the native library answers beside the Java layer.
        assertEquals("OK", result.nativeMap["proc_version"]!!.status)
        assertEquals(result.javaMap["proc_version"]!!.value, result.nativeMap["proc_version"]!!.value)
        // The filesystem probe matrix joins both layers under the same keys.
        val fsKeys = result.javaMap.keys.filter { it.startsWith("fs_probe") }
        assertTrue(fsKeys.isNotEmpty())
        assertTrue(result.nativeMap.keys.containsAll(fsKeys))
        assertTrue(result.rawFsMatrix.isNotEmpty())
    }
}
