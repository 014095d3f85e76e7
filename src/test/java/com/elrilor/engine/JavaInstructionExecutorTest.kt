package com.elrilor.engine

import android.os.Build
import com.elrilor.model.Instruction
import com.elrilor.model.Question
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JavaInstructionExecutorTest {
    private val executor = JavaInstructionExecutor(RuntimeEnvironment.getApplication())

    private fun run(method: String, params: Map<String, Any?>? = null, transform: String? = null,
                    minSdk: Int? = null, permission: String? = null) =
        executor.execute(Question("k", "C", java = Instruction(method, params, transform, minSdk, permission)))

    @Test
    fun buildFieldIsOkWithItsSource() {
        val e = run("BUILD_FIELD", mapOf("field" to "BRAND"))
        assertEquals("OK", e.status)
        assertEquals(Build.BRAND, e.value)
        assertEquals("Java::BUILD_FIELD(field=BRAND)", e.source)
        assertEquals(Build.VERSION.SDK_INT, run("BUILD_VERSION_FIELD", mapOf("field" to "SDK_INT")).value)
        assertEquals(Runtime.getRuntime().availableProcessors(),
            run("RUNTIME_MEMORY", mapOf("field" to "AVAILABLE_PROCESSORS")).value)
        assertEquals("Java::STORAGE_VOLUMES", run("STORAGE_VOLUMES").source)
    }

    @Test
    fun fileMethodsReadTheFile() {
        val f = File.createTempFile("keyvalue", ".txt").apply { writeText("  Hardware : Foo\nModel : X \n") }
        assertEquals("Model : X", run("READ_FILE", mapOf("path" to f.path), transform = "trim").value.toString().lines().last())
        assertEquals("X", run("FILE_KEY_VALUE", mapOf("path" to f.path, "key" to "model", "delim" to ":")).value)
        val hex = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(hex, run("FILE_HASH", mapOf("path" to f.path)).value)
        assertEquals(32, (run("FILE_HASH", mapOf("path" to f.path, "algorithm" to "MD5")).value as String).length)
    }

    @Test
    fun missingFileOrLineIsUnavailable() {
        val missing = run("READ_FILE", mapOf("path" to "/nonexistent/elrilor"))
        assertEquals("UNAVAILABLE", missing.status)
        assertNull(missing.value)
        val f = File.createTempFile("keyvalue", ".txt").apply { writeText("a: 1\n") }
        assertEquals("UNAVAILABLE", run("FILE_KEY_VALUE", mapOf("path" to f.path, "key" to "b")).status)
    }

    @Test
    fun gatesComeBeforeTheMethod() {
        assertEquals("UNSUPPORTED", run("BUILD_FIELD", mapOf("field" to "BRAND"), minSdk = 99).status)
        val denied = run("BUILD_FIELD", mapOf("field" to "BRAND"), permission = "android.permission.READ_PHONE_STATE")
        assertEquals("PERMISSION_DENIED", denied.status)
        assertNull(denied.value)
        assertEquals("NOT_IMPLEMENTED", run("NO_SUCH_METHOD").status)
        val nativeOnly = executor.execute(Question("k", "C", native = Instruction("SYSPROP")))
        assertEquals("NATIVE_ONLY", nativeOnly.status)
        assertEquals("N/A", nativeOnly.source)
    }

    @Test
    fun failuresBecomeErrorsWithTheMessage() {
        val e = run("BUILD_FIELD", mapOf("field" to "NO_SUCH_FIELD"))
        assertEquals("ERROR", e.status)
        assertTrue(e.notes.contains("NO_SUCH_FIELD"))
        assertEquals("ERROR", run("RUNTIME_MEMORY", mapOf("field" to "BOGUS")).status)
        // drop_caches is write-only (0200), even for root: the read fails with EACCES.
        assertEquals("PERMISSION_DENIED", run("READ_FILE", mapOf("path" to "/proc/sys/vm/drop_caches")).status)
    }
}
