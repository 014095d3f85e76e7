/*
 * Turns a Question's Java instruction into a LayerEntry by checking preconditions in order: the
 * instruction must exist, the SDK level must be high enough and any required permission must be
 * granted. It then dispatches on the method name to read a Build field, a Runtime figure, a whole
 * file, a keyed line in a file, a file digest or the storage volumes. Every result and every
 * exception raised inside the dispatch is mapped to a status string together with the formatted
 * source. Callers branch on that status instead of catching.
 */
package com.elrilor.engine

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.storage.StorageManager
import android.system.ErrnoException
import android.system.OsConstants
import com.elrilor.model.Instruction
import com.elrilor.model.LayerEntry
import com.elrilor.model.Question
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

/**
 * Answers a question's Java instruction; the twin of NativeInstructionExecutor.
 */
class JavaInstructionExecutor(private val context: Context) {
    fun execute(q: Question): LayerEntry {
        // Questions without a Java instruction get a NATIVE_ONLY entry.
        val inst = q.java
            ?: return LayerEntry(
                q.key, q.category, null, "NATIVE_ONLY", "N/A",
                "No Java instruction defined for this question"
            )
        // The source is built before any check, so even UNSUPPORTED and PERMISSION_DENIED entries
        // name the call. With no non-null params it is just Java:: followed by the method name.
        val source = formatSource(inst)
        val minSdk = inst.min_sdk
        // For example, min_sdk 31 on an SDK 30 device stops here as UNSUPPORTED without running
        // the method.
        if (minSdk != null && minSdk > Build.VERSION.SDK_INT) {
            return LayerEntry(
                q.key, q.category, null, "UNSUPPORTED", source,
                "Requires SDK $minSdk, device has ${Build.VERSION.SDK_INT}"
            )
        }
        val permission = inst.requires_permission
        // Only a runtime permission check is made here. Denials that surface later as exceptions
        // are caught further down.
        if (permission != null &&
            context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
        ) {
            return LayerEntry(q.key, q.category, null, "PERMISSION_DENIED", source, "$permission not granted")
        }
        val params = inst.params ?: emptyMap()
        return try {
            // Each branch yields a raw value that is classified below. An unknown method returns
            // NOT_IMPLEMENTED straight out of execute and skips that classification.
            val value = when (inst.method) {
                "BUILD_FIELD" -> staticField(Build::class.java, params)
                "BUILD_VERSION_FIELD" -> staticField(Build.VERSION::class.java, params)
                "RUNTIME_MEMORY" -> runtimeMemory(param(params, "field"))
                "READ_FILE" -> existingFile(params).readText()
                "FILE_KEY_VALUE" -> {
                    // found starts as null and is handed to the line action to fill. If no line
                    // yields a value it stays null, and the entry becomes UNAVAILABLE rather than
                    // OK.
                    val found = Ref.ObjectRef<String?>()
                    val delim = params["delim"]?.toString() ?: ":"
                    existingFile(params).forEachLine(action = KeyValueLineFinder(found, delim, param(params, "key")))
                    found.element
                }
                "FILE_HASH" -> {
                    val algorithm = params["algorithm"]?.toString() ?: "SHA-256"
                    // The whole file is read into memory before hashing. An unknown algorithm name
                    // throws NoSuchAlgorithmException, which ends as an ERROR entry.
                    MessageDigest.getInstance(algorithm).digest(existingFile(params).readBytes())
                        .joinToString("", transform = HexByteFormatter)
                }
                "STORAGE_VOLUMES" -> {
                    val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    // If the service comes back null the cast throws, and that exception lands in
                    // the generic handler below as ERROR.
                    sm.storageVolumes.joinToString(",", transform = StorageVolumeState)
                }
                else -> return LayerEntry(
                    q.key, q.category, null, "NOT_IMPLEMENTED", source,
                    "Java method ${inst.method} is not implemented"
                )
            }
            when {
                // The null check comes first, so the trim branch never calls toString on a null
                // value.
                value == null -> LayerEntry(q.key, q.category, null, "UNAVAILABLE", source, "No value")
                // Trimming turns the value into a String, so an Int field with transform "trim" is
                // stored as text.
                inst.transform == "trim" -> LayerEntry(q.key, q.category, value.toString().trim(), "OK", source)
                else -> LayerEntry(q.key, q.category, value, "OK", source)
            }
        } catch (e: SecurityException) {
            // This catch must stay before the Exception catch, because SecurityException is a
            // subclass and would otherwise be reported as ERROR.
            LayerEntry(q.key, q.category, null, "PERMISSION_DENIED", source, e.message ?: "SecurityException")
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            // Denial is detected by errno or by message text. A FileNotFoundException whose
            // message contains "Permission denied" is therefore reported as PERMISSION_DENIED, not
            // UNAVAILABLE, because the denied branch is tested first.
            val denied = (e is ErrnoException && e.errno == OsConstants.EACCES) ||
                msg.contains("EACCES") || msg.contains("Permission denied")
            val status = when {
                denied -> "PERMISSION_DENIED"
                e is FileNotFoundException -> "UNAVAILABLE"
                else -> "ERROR"
            }
            LayerEntry(q.key, q.category, null, status, source, msg)
        }
    }

    /**
     * A missing or null param throws IllegalArgumentException inside the try, which produces an
     * ERROR entry naming the param.
     */
    private fun param(params: Map<String, Any?>, name: String): String =
        params[name]?.toString() ?: throw IllegalArgumentException("Missing param '$name'")

    /**
     * Only public fields are found, and get(null) reads them as statics. An unknown name throws
     * NoSuchFieldException, which becomes ERROR.
     */
    private fun staticField(cls: Class<*>, params: Map<String, Any?>): Any? =
        cls.getField(param(params, "field")).get(null)

    /**
     * Returns an Int for the processor count and Long byte counts for the three memory figures.
     */
    private fun runtimeMemory(field: String): Any {
        val rt = Runtime.getRuntime()
        return when (field) {
            "AVAILABLE_PROCESSORS" -> rt.availableProcessors()
            "MAX_MEMORY" -> rt.maxMemory()
            "TOTAL_MEMORY" -> rt.totalMemory()
            "FREE_MEMORY" -> rt.freeMemory()
            else -> throw IllegalArgumentException("Unknown RUNTIME_MEMORY field '$field'")
        }
    }

    private fun existingFile(params: Map<String, Any?>): File {
        val path = param(params, "path")
        val file = File(path)
        // The explicit existence check turns a missing path into FileNotFoundException, which maps
        // to UNAVAILABLE rather than ERROR.
        if (!file.exists()) throw FileNotFoundException("$path: No such file or directory")
        return file
    }

    private fun formatSource(inst: Instruction): String {
        @Suppress("UNCHECKED_CAST")
        val pStr = (inst.params?.filterValues { it != null } as Map<String, Any>?)
            ?.entries?.joinToString(", ", transform = JavaParamEntryFormatter) ?: ""
        return if (pStr.isNotEmpty()) "Java::${inst.method}($pStr)" else "Java::${inst.method}"
    }
}
