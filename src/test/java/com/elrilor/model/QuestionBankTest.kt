package com.elrilor.model

import android.os.Environment
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuestionBankTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val override = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "question_bank.json")
    private val shared = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "question_bank.json"
    )

    @After
    fun tearDown() {
        override.delete()
        shared.delete()
        QuestionBank.reload(context)
    }

    @Test
    fun loadsBundledAssetWithBlocksAndPriorities() {
        val qs = QuestionBank.reload(context)
        val bundled = context.assets.open("question_bank.json").bufferedReader().readText()
        assertEquals(QuestionBank.parseQuestions(bundled).map { it.key }, qs.map { it.key })
        assertTrue(qs.map { it.key }.containsAll(listOf("brand", "model", "fingerprint", "proc_version")))
        assertTrue(qs.all { it.block != null })
        assertEquals(1, qs.single { it.key == "fingerprint" }.priority)
        assertEquals(qs, QuestionBank.ALL)
    }

    @Test
    fun downloadsOverrideWinsOverTheAsset() {
        // A file that any app may write in the shared Downloads folder is not taken
        shared.parentFile!!.mkdirs()
        shared.writeText("[{\"key\":\"planted\",\"category\":\"X\"}]")
        assertTrue("planted" !in QuestionBank.reload(context).map { it.key })
        override.parentFile!!.mkdirs()
        override.writeText("""[{"key":"only_one","category":"X","java":{"method":"BUILD_FIELD","params":{"field":"BRAND"}}}]""")
        assertEquals(listOf("only_one"), QuestionBank.reload(context).map { it.key })
        // Cached until reload
        override.delete()
        assertEquals(listOf("only_one"), QuestionBank.load(context).map { it.key })
    }

    @Test
    fun inlineFallbackWhenNoSourceAnswers() {
        // No override, no readable asset, and the remote endpoint cannot be reached here.
        val noAssets = object : ContextWrapper(context) {
            override fun getAssets(): AssetManager = throw IllegalStateException("no assets")
        }
        assertEquals(
            listOf("brand", "model", "fingerprint", "version_sdk_int", "cpu_core_count", "proc_version"),
            QuestionBank.reload(noAssets).map { it.key }
        )
    }

    @Test
    fun parsesArrayAndWrappedFormsWithModelDefaults() {
        val array = QuestionBank.parseQuestions("""[{"key":"a","category":"C"}]""")
        val wrapped = QuestionBank.parseQuestions("""{"questions":[{"key":"a","category":"C"}]}""")
        assertEquals(array, wrapped)
        val q = array.single()
        assertTrue(q.enabled)
        assertEquals(3, q.priority)
        assertEquals("", q.description)
        assertEquals(emptyList<Question>(), QuestionBank.parseQuestions("""{"other":1}"""))
        assertEquals(emptyList<Question>(), QuestionBank.parseQuestions("   "))
    }

    @Test
    fun fallbackParserTakesWhatGsonRejects() {
        // "priority" is not a number, so Gson throws and the org.json parser takes over.
        val raw = """{"questions":[{"key":"k","priority":"high","java":{"method":"BUILD_FIELD",
            "params":{"field":"MODEL"},"min_sdk":30},"native":{"method":"SYSPROP",
            "params":{"prop":"ro.product.model"},"transform":"trim"}}]}"""
        val q = QuestionBank.parseQuestions(raw).single()
        assertEquals("k", q.key)
        assertEquals("MISC", q.category)
        assertEquals(30, q.java!!.min_sdk)
        assertEquals(mapOf("field" to "MODEL"), q.java!!.params)
        assertEquals("trim", q.native!!.transform)
        assertNull(q.native!!.min_sdk)
        assertEquals(emptyList<Question>(), QuestionBank.parseQuestions("[not json"))
    }
}
