/*
 * Builds and caches the list of device-probe questions, where each question pairs a key and
 * category with optional Java-side and native-side instructions. load tries the sources one after
 * another and stops at the first that gives a non-empty list. It stores that list in the single
 * `_questions` field, which ALL reads and reload clears. Every source helper catches Throwable and
 * returns null, so a failing source only moves the chain on to the next one. File and network text
 * go through parseQuestions, which falls back to field-by-field org.json parsing when Gson throws;
 * the bundled asset is read by Gson directly.
 */
package com.elrilor.model

import android.content.Context
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection
import java.net.URL

/**
 * Question Bank.
 *
 * Loads questions from, in order: an override file in the app's own Downloads folder,
 * the bundled assets/question_bank.json, a remote endpoint, and finally
 * an inline fallback list.
 */
object QuestionBank {

    /**
     * Shared log tag for every source, so one filter shows which source won or why each one
     * failed.
     */
    private const val TAG = "QuestionBank"
    /**
     * Queried by fetchRemote only after both local sources come up empty.
     */
    private const val REMOTE_URL = "https://questions.example/api/questions"

    /** Loaded question list, or the inline fallback if nothing has been loaded. */
    val ALL: List<Question>
        get() = _questions ?: FALLBACK_QUESTIONS

    /** Backing store — populated by [load]. */
    private var _questions: List<Question>? = null

    /**
     * One Gson instance is reused by loadAssets and parseQuestions.
     */
    private val gson = Gson()

    // ============================================================
    // Inline fallback (used when no other source yields questions)
    // ============================================================
    private val FALLBACK_QUESTIONS: List<Question> = listOf(
        Question(
            key = "brand",
            category = "BUILD",
            description = "Device brand",
            java = Instruction(method = "BUILD_FIELD", params = mapOf("field" to "BRAND")),
            native = Instruction(method = "SYSPROP", params = mapOf("prop" to "ro.product.brand"))
        ),
        Question(
            key = "model",
            category = "BUILD",
            description = "Device model",
            java = Instruction(method = "BUILD_FIELD", params = mapOf("field" to "MODEL")),
            native = Instruction(method = "SYSPROP", params = mapOf("prop" to "ro.product.model"))
        ),
        Question(
            key = "fingerprint",
            category = "BUILD",
            description = "Build fingerprint",
            java = Instruction(method = "BUILD_FIELD", params = mapOf("field" to "FINGERPRINT")),
            native = Instruction(method = "SYSPROP", params = mapOf("prop" to "ro.build.fingerprint"))
        ),
        Question(
            key = "version_sdk_int",
            category = "BUILD",
            description = "SDK int",
            java = Instruction(method = "BUILD_VERSION_FIELD", params = mapOf("field" to "SDK_INT")),
            native = Instruction(method = "SYSPROP", params = mapOf("prop" to "ro.build.version.sdk"))
        ),
        Question(
            key = "cpu_core_count",
            category = "CPU",
            description = "CPU online core count",
            java = Instruction(method = "RUNTIME_MEMORY", params = mapOf("field" to "AVAILABLE_PROCESSORS")),
            native = Instruction(method = "SYSCONF", params = mapOf("constant" to "NPROCESSORS_ONLN"))
        ),
        Question(
            key = "proc_version",
            category = "FILESYSTEM",
            description = "Linux kernel version",
            java = Instruction(
                method = "READ_FILE",
                params = mapOf("path" to "/proc/version"),
                transform = "trim"
            ),
            native = Instruction(
                method = "READ_FILE",
                params = mapOf("path" to "/proc/version"),
                transform = "trim"
            )
        )
    )

    /**
     * Load questions if not already cached.
     * Returns the cached list on later calls.
     */
    fun load(context: Context): List<Question> {
        // 1. Return cached if already loaded
        _questions?.let { return it }

        // 2. External override takes priority
        val external = loadExternalOverride(context)
        // A null result covers a missing, unreadable, empty or malformed override file, and each
        // of these falls through to the asset.
        if (external != null) {
            // Once cached, later load calls return this list without touching the file again until
            // reload.
            _questions = external
            return external
        }

        // 3. Bundled asset
        val fromAssets = loadAssets(context)
        // With a valid bundled asset present, the chain stops here and the network is never
        // contacted.
        if (fromAssets != null) {
            _questions = fromAssets
            return fromAssets
        }

        // 4. Remote endpoint
        val remote = fetchRemote()
        // The network is reached only when both the override file and the asset yield nothing.
        if (remote != null) {
            _questions = remote
            return remote
        }

        // 5. Hard fallback: inline
        _questions = FALLBACK_QUESTIONS
        // The inline list is cached too, so after one full failed pass the remote endpoint is not
        // retried until reload.
        return FALLBACK_QUESTIONS
    }

    /** Clear the cache and load again. */
    fun reload(context: Context): List<Question> {
        // Clearing the cache makes load walk the whole chain again, re-reading the override file
        // and possibly the network.
        _questions = null
        return load(context)
    }

    /**
     * Returns null on a non-200 status, an oversized declared length, an empty parse, or any
     * thrown error; callers never see an exception.
     */
    private fun fetchRemote(): List<Question>? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(REMOTE_URL)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // The call blocks for up to 5 s to connect and 8 s per read, so load can stall for
            // that long.
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "DeviceProfiler/2.0")

            // Only status 200 counts; any other code, including other 2xx codes, is logged and
            // yields null.
            if (conn.responseCode == 200) {
                val contentLength = conn.contentLength
                // 30 * 1024 * 1024 = 31,457,280 bytes; a declared length above this is refused
                // before any of the body is read.
                if (contentLength > 30 * 1024 * 1024) {
                    Log.w(TAG, "Remote payload too large ($contentLength bytes), skipping to protect memory.")
                    return null
                }
                // The whole body is held in one string before parsing, and use closes the reader.
                val raw = conn.inputStream.bufferedReader().use { it.readText() }
                val parsed = parseQuestions(raw)
                // An empty parse result skips this return and reaches the null below, so the chain
                // moves on.
                if (parsed.isNotEmpty()) {
                    Log.i(TAG, "Loaded ${parsed.size} questions from remote ($REMOTE_URL)")
                    return parsed
                }
            } else {
                Log.w(TAG, "Remote returned HTTP ${conn.responseCode}")
            }
            null
        } catch (e: Throwable) {
            // Catching Throwable also absorbs errors such as a parse failure in the org.json path,
            // so nothing escapes to load.
            Log.w(TAG, "Remote fetch failed: ${e.message}")
            null
        } finally {
            // finally also runs after the early returns inside try, so the connection is released
            // on every path.
            conn?.disconnect()
        }
    }

    /**
     * Reads question_bank.json from the app-specific external Downloads directory, so it can be
     * replaced without rebuilding the app.
     */
    private fun loadExternalOverride(context: Context): List<Question>? {
        return try {
            val downloadDir = context.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS
            )
            val file = java.io.File(downloadDir, "question_bank.json")
            // A missing or unreadable file is not treated as an error: it returns null without
            // logging.
            if (file.exists() && file.canRead()) {
                // Kotlin's readText decodes as UTF-8 by default.
                val raw = file.readText()
                val parsed = parseQuestions(raw)
                if (parsed.isNotEmpty()) {
                    Log.i(TAG, "Loaded ${parsed.size} questions from external ${file.absolutePath}")
                    return parsed
                }
            }
            null
        } catch (e: Throwable) {
            Log.w(TAG, "External override load failed: ${e.message}")
            null
        }
    }

    private fun loadAssets(context: Context): List<Question>? {
        return try {
            val inputStream = context.assets.open("question_bank.json")
            // The TypeToken keeps the generic List<Question> type, so Gson builds Question
            // elements rather than untyped maps.
            val type = object : TypeToken<List<Question>>() {}.type
            // This text bypasses parseQuestions, so only a bare JSON array works here. An object
            // wrapper makes Gson throw and the catch return null, and no manual fallback is tried.
            val parsed: List<Question> = inputStream.bufferedReader().use {
                // Gson yields null for an empty document; the elvis turns that into an empty list,
                // which then returns null.
                gson.fromJson(it, type)
            } ?: emptyList()
            if (parsed.isNotEmpty()) {
                Log.i(TAG, "Loaded ${parsed.size} questions from assets (offline fallback)")
                return parsed
            }
            null
        } catch (e: Throwable) {
            Log.e(TAG, "Assets load failed: ${e.message}")
            null
        }
    }

    /**
     * Public entry for raw JSON text. For example, a whitespace-only string gives an empty list,
     * and {"questions":[...]} is unwrapped. {"items":[...]} gives an empty list without reaching
     * the manual fallback, because nothing throws.
     */
    fun parseQuestions(raw: String): List<Question> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList()

        return try {
            val type = object : TypeToken<List<Question>>() {}.type
            // Checking the first character after trimming lets the common bare-array form skip
            // building a JsonParser tree.
            if (trimmed.startsWith("[")) {
                // Direct array format
                gson.fromJson<List<Question>>(trimmed, type) ?: emptyList()
            } else {
                // Object wrapper format: { "questions": [...] }
                val obj = com.google.gson.JsonParser.parseString(trimmed)
                if (obj.isJsonObject && obj.asJsonObject.has("questions")) {
                    gson.fromJson<List<Question>>(obj.asJsonObject.get("questions"), type) ?: emptyList()
                } else if (obj.isJsonArray) {
                    gson.fromJson<List<Question>>(obj, type) ?: emptyList()
                } else {
                    // Scalars such as a bare number or string end here as an empty list.
                    emptyList()
                }
            }
        } catch (e: Throwable) {
            // Any Gson failure, such as a field holding the wrong JSON type, hands the trimmed
            // text to the hand-written parser.
            Log.e(TAG, "JSON parse error: ${e.message}")
            // Fallback parsing manually
            parseQuestionsFallback(trimmed)
        }
    }

    /**
     * Required per entry: key, and method in each present instruction. category defaults to
     * "MISC", description to an empty string, and enabled to true.
     */
    private fun parseQuestionsFallback(raw: String): List<Question> {
        return try {
            val list = mutableListOf<Question>()
            // Same array-or-wrapper choice as parseQuestions, but here a wrapper without
            // "questions" throws and ends as an empty list.
            val jsonArray = if (raw.startsWith("[")) {
                org.json.JSONArray(raw)
            } else {
                val root = org.json.JSONObject(raw)
                root.getJSONArray("questions")
            }
            // One bad entry, such as one missing key, throws out of the loop, so the result is
            // empty rather than a partial list.
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val key = obj.getString("key")
                val category = obj.optString("category", "MISC")
                val description = obj.optString("description", "")
                val enabled = obj.optBoolean("enabled", true)

                var javaInstr: Instruction? = null
                if (obj.has("java") && !obj.isNull("java")) {
                    val j = obj.getJSONObject("java")
                    val paramsMap = mutableMapOf<String, Any?>()
                    if (j.has("params") && !j.isNull("params")) {
                        val p = j.getJSONObject("params")
                        // Values are copied as org.json returns them, so nested objects stay
                        // JSONObject and JSON null becomes JSONObject.NULL.
                        p.keys().forEach { paramsMap[it] = p.get(it) }
                    }
                    // A min_sdk that is present but not numeric becomes 0 through optInt; an
                    // absent one stays null.
                    javaInstr = Instruction(
                        method = j.getString("method"),
                        params = paramsMap,
                        transform = j.optString("transform", null),
                        min_sdk = if (j.has("min_sdk")) j.optInt("min_sdk") else null
                    )
                }

                // Built the same way as the Java instruction: params are optional and method is
                // required.
                var nativeInstr: Instruction? = null
                if (obj.has("native") && !obj.isNull("native")) {
                    val n = obj.getJSONObject("native")
                    val paramsMap = mutableMapOf<String, Any?>()
                    if (n.has("params") && !n.isNull("params")) {
                        val p = n.getJSONObject("params")
                        p.keys().forEach { paramsMap[it] = p.get(it) }
                    }
                    nativeInstr = Instruction(
                        method = n.getString("method"),
                        params = paramsMap,
                        transform = n.optString("transform", null)
                    )
                }

                list.add(Question(
                    key = key,
                    category = category,
                    description = description,
                    java = javaInstr,
                    native = nativeInstr,
                    enabled = enabled
                ))
            }
            list
        } catch (e: Exception) {
            Log.e(TAG, "parseQuestionsFallback failed: ${e.message}")
            // An empty list here reaches the source helpers' isNotEmpty checks, so load moves on
            // to the next source.
            emptyList()
        }
    }
}

/**
 * Lets code name the object as _QuestionBank; the suppression silences the class-naming inspection
 * for the underscore.
 */
@Suppress("ClassName")
typealias _QuestionBank = QuestionBank
