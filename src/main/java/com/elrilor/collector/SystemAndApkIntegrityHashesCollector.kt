package com.elrilor.collector

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.elrilor.jni.NativeCollector
import java.io.File
import java.security.MessageDigest

/**
 * Gathers hashes and inventories of system files, kernel /proc data and selected packages into one
 * map. Each section runs on its own, and a missing or unreadable source only leaves its keys empty
 * or absent.
 */
class SystemAndApkIntegrityHashesCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()

        // 1. System Core Integrity Hashes (via native collector)
        val systemIntegrityJson = NativeCollector.getSystemIntegrityHashes()
        // Stored exactly as the native side returns it, without parsing here.
        result["system_core_integrity_hashes"] = systemIntegrityJson

        // 2. System Framework & Internal Bundled JARs (Exhaustive Inventory Matrix)
        // Enumerating every single JAR or APEX under multiple core directories
        val jarDirs = listOf(
            "/system/framework",
            "/system_ext/framework",
            "/product/framework",
            "/vendor/framework",
            "/apex/com.android.art/javalib",
            "/apex/com.android.conscrypt/javalib",
            "/apex/com.android.i18n/javalib",
            "/apex/com.android.media/javalib"
        )
        val totalJarsMap = mutableMapOf<String, Any?>()
        val jarsPerDirMap = mutableMapOf<String, Any?>()
        
        // listFiles is not recursive, so a parent such as /vendor/lib64 and its hw subfolder are
        // listed separately and no file is hashed twice. A directory that does not exist gets no
        // per-directory entry, while an existing one with no matches records 0.
        for (path in jarDirs) {
            val folder = File(path)
            if (folder.exists() && folder.isDirectory) {
                var countPerDir = 0
                // listFiles returns null when the directory cannot be read, which leaves the count
                // at 0.
                val jars = folder.listFiles { f -> f.isFile && (f.name.endsWith(".jar") || f.name.endsWith(".apex")) }
                jars?.forEach { file ->
                    val absPath = file.absolutePath
                    val hashJson = NativeCollector.computeFileHash(absPath)
                    // Only hashes reporting exists == "true" are kept, so the per-directory count
                    // can be lower than the number of files listed.
                    if (hashJson.isNotEmpty() && hashJson["exists"] == "true") {
                        // Keys are absolute paths, so files with the same name in different
                        // directories never collide.
                        totalJarsMap[absPath] = hashJson
                        countPerDir++
                    }
                }
                jarsPerDirMap[path] = countPerDir
            }
        }
        result["system_framework_jars_inventory"] = totalJarsMap
        // Both keys hold the same map instance.
        result["exhaustive_framework_jars_inventory"] = totalJarsMap
        result["total_framework_jars_hashed"] = totalJarsMap.size
        result["framework_jars_by_partition"] = jarsPerDirMap

        // 3. ELF Shared Objects (.so) under critical system/vendor lib directories (Exhaustive Inventory Matrix)
        val soDirs = listOf(
            "/system/lib64",
            "/system/lib",
            "/system/lib64/egl",
            "/system/lib/egl",
            "/vendor/lib64",
            "/vendor/lib",
            "/vendor/lib64/egl",
            "/vendor/lib/egl",
            "/vendor/lib64/hw",
            "/vendor/lib/hw",
            "/product/lib64",
            "/product/lib",
            "/system_ext/lib64",
            "/system_ext/lib",
            "/odm/lib64",
            "/odm/lib",
            "/apex/com.android.runtime/lib64/bionic",
            "/apex/com.android.runtime/lib/bionic",
            "/apex/com.android.art/lib64",
            "/apex/com.android.art/lib"
        )
        val totalSosMap = mutableMapOf<String, Any?>()
        val soPerDirMap = mutableMapOf<String, Any?>()
        
        for (path in soDirs) {
            val folder = File(path)
            if (folder.exists() && folder.isDirectory) {
                var countPerDir = 0
                val files = folder.listFiles { f -> f.isFile && f.name.endsWith(".so") }
                files?.forEach { file ->
                    val absPath = file.absolutePath
                    val hashJson = NativeCollector.computeFileHash(absPath)
                    // Same rules as the framework loop: absolute-path keys, and only hashes
                    // reporting existence are counted.
                    if (hashJson.isNotEmpty() && hashJson["exists"] == "true") {
                        totalSosMap[absPath] = hashJson
                        countPerDir++
                    }
                }
                soPerDirMap[path] = countPerDir
            }
        }
        result["exhaustive_native_so_inventory"] = totalSosMap
        result["total_so_files_hashed"] = totalSosMap.size
        result["native_so_by_partition"] = soPerDirMap

        // 4. System Security Certs / CA Certificates Inventory
        val caDirs = listOf(
            "/system/etc/security/cacerts",
            "/apex/com.android.conscrypt/cacerts"
        )
        val caCertsMap = mutableMapOf<String, Any?>()
        var totalCaCertsCount = 0
        for (path in caDirs) {
            val folder = File(path)
            if (folder.exists() && folder.isDirectory) {
                val certs = folder.listFiles { f -> f.isFile && f.name.endsWith(".0") }
                certs?.let {
                    // Counts every listed file, including any whose hash is dropped below.
                    totalCaCertsCount += it.size
                    it.forEach { certFile ->
                        val absPath = certFile.absolutePath
                        val hashJson = NativeCollector.computeFileHash(absPath)
                        if (hashJson.isNotEmpty() && hashJson["exists"] == "true") {
                            // Keyed by file name, so a certificate with the same name in both
                            // directories keeps only the later directory's hash. The map can
                            // therefore hold fewer entries than total_ca_certificates_count.
                            caCertsMap[certFile.name] = hashJson
                        }
                    }
                }
            }
        }
        result["system_security_ca_certificates_inventory"] = caCertsMap
        result["total_ca_certificates_count"] = totalCaCertsCount

        // 5. Kernel Crypto & Modules Inventory (/proc/crypto, /proc/keys, /proc/modules)
        val cryptoData = mutableMapOf<String, Any?>()
        
        // Parse /proc/crypto
        val procCrypto = File("/proc/crypto")
        // Records are blocks of "key : value" lines separated by blank lines, and each block
        // becomes one map. For example, "name : sha256" and "driver : sha256-generic" give
        // {name=sha256, driver=sha256-generic}.
        if (procCrypto.exists() && procCrypto.canRead()) {
            try {
                val lines = procCrypto.readLines()
                val cryptoList = mutableListOf<Map<String, String>>()
                var currentAlg = mutableMapOf<String, String>()
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) {
                        if (currentAlg.isNotEmpty()) {
                            cryptoList.add(currentAlg.toMap())
                            currentAlg = mutableMapOf()
                        }
                        continue
                    }
                    if (trimmed.contains(":")) {
                        // limit = 2 keeps any further colons inside the value.
                        val parts = trimmed.split(":", limit = 2)
                        if (parts.size == 2) {
                            val key = parts[0].trim()
                            val value = parts[1].trim()
                            currentAlg[key] = value
                        }
                    }
                }
                // The last block has no blank line after it, so it is flushed here.
                if (currentAlg.isNotEmpty()) {
                    cryptoList.add(currentAlg.toMap())
                }
                cryptoData["proc_crypto_ciphers_count"] = cryptoList.size
                cryptoData["proc_crypto_ciphers"] = cryptoList
            } catch (t: Throwable) {
                cryptoData["proc_crypto_error"] = t.message ?: "Failed"
            }
        }

        // Parse /proc/modules
        val procModules = File("/proc/modules")
        if (procModules.exists() && procModules.canRead()) {
            try {
                val lines = procModules.readLines()
                val modulesList = mutableListOf<Map<String, String>>()
                for (line in lines) {
                    // A line such as "dm_mod 131072 2 - Live 0x0" gives name dm_mod, size 131072
                    // and instances 2. A blank line yields an entry with an empty name.
                    val parts = line.split("\\s+".toRegex())
                    modulesList.add(
                        mapOf(
                            "name" to (if (parts.size >= 1) parts[0] else ""),
                            "size" to (if (parts.size >= 2) parts[1] else ""),
                            "instances" to (if (parts.size >= 3) parts[2] else "")
                        )
                    )
                }
                cryptoData["proc_modules_count"] = modulesList.size
                cryptoData["proc_modules"] = modulesList
            } catch (t: Throwable) {
                cryptoData["proc_modules_error"] = t.message ?: "Failed"
            }
        }

        // Parse /proc/keys
        val procKeys = File("/proc/keys")
        if (procKeys.exists() && procKeys.canRead()) {
            try {
                val keysText = procKeys.readText()
                // Kept as raw text, unparsed.
                cryptoData["proc_keys_raw"] = keysText
            } catch (t: Throwable) {
                cryptoData["proc_keys_error"] = t.message ?: "Permission denied"
            }
        }

        // Parse /proc/version
        val procVersion = File("/proc/version")
        if (procVersion.exists() && procVersion.canRead()) {
            try {
                cryptoData["proc_version"] = procVersion.readText().trim()
            } catch (t: Throwable) {}
        }
        
        result["kernel_crypto_and_keyring_inventory"] = cryptoData

        // 6. Target APK integrity matrix
        val targetApks = listOf(
            "com.shopee.vn",
            "com.airpay.vn",
            "com.ss.android.ugc.trill",
            "com.zhiliaoapp.musically",
            "com.google.android.gms",
            "com.android.vending",
            "com.facebook.katana",
            "com.vng.zingvn",
            "vn.momo.platform",
            context.packageName // Own package
        )
        
        val packageManager = context.packageManager
        val apkIntegrityMap = mutableMapOf<String, Any?>()
        
        for (pkg in targetApks) {
            val apkData = mutableMapOf<String, Any?>()
            try {
                // Fetch PackageInfo with signing information
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
                }
                val pkgInfo = packageManager.getPackageInfo(pkg, flags)
                
                apkData["is_installed"] = true
                apkData["version_name"] = pkgInfo.versionName
                // This is a Long on API 28 and later and an Int before, so the stored type depends
                // on the release.
                apkData["version_code"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkgInfo.longVersionCode else pkgInfo.versionCode
                apkData["first_install_time"] = pkgInfo.firstInstallTime
                apkData["last_update_time"] = pkgInfo.lastUpdateTime
                
                // Extract APK file paths
                val appInfo = pkgInfo.applicationInfo
                if (appInfo != null) {
                    val basePath = appInfo.sourceDir
                    apkData["base_apk_path"] = basePath
                    
                    // Compute hash of base.apk
                    val baseHash = NativeCollector.computeFileHash(basePath!!)
                    apkData["base_apk_hash"] = baseHash
                    
                    // Compute hashes of split APKs (split_config.arm64_v8a.apk, split_config.xxhdpi.apk, etc.)
                    val splitPaths = appInfo.splitSourceDirs
                    if (splitPaths != null && splitPaths.isNotEmpty()) {
                        val splitsMap = mutableMapOf<String, Any?>()
                        for (splitPath in splitPaths) {
                            val splitFile = File(splitPath)
                            val splitHash = NativeCollector.computeFileHash(splitPath)
                            // Keyed by file name, e.g. split_config.arm64_v8a.apk.
                            splitsMap[splitFile.name] = splitHash
                        }
                        apkData["split_apks_hashes"] = splitsMap
                    }
                }
                
                // Extract APK rotation and signed certificates SHA-256 fingerprints
                val signatureDigests = mutableListOf<String>()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pkgInfo.signingInfo != null) {
                    val signingInfo = pkgInfo.signingInfo!!
                    // With multiple signers the current signer set is used. Otherwise
                    // signingCertificateHistory is used, which includes past certificates after
                    // key rotation, so the list can hold more than one entry.
                    val sigs = if (signingInfo.hasMultipleSigners()) {
                        signingInfo.apkContentsSigners
                    } else {
                        signingInfo.signingCertificateHistory
                    }
                    sigs?.forEach { sig: Signature ->
                        val hashBytes = sig.toByteArray()
                        // Each entry is the SHA-256 of the encoded certificate, written as 64
                        // lowercase hex characters.
                        signatureDigests.add(sha256Hex(hashBytes))
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val sigs = pkgInfo.signatures
                    sigs?.forEach { sig: Signature ->
                        val hashBytes = sig.toByteArray()
                        signatureDigests.add(sha256Hex(hashBytes))
                    }
                }
                apkData["signing_certificates_sha256"] = signatureDigests
                
            } catch (nf: PackageManager.NameNotFoundException) {
                apkData["is_installed"] = false
            } catch (t: Throwable) {
                apkData["is_installed"] = false
                apkData["error"] = t.message ?: "Failed"
            }
            apkIntegrityMap[pkg] = apkData
        }
        result["target_apks_integrity_matrix"] = apkIntegrityMap
        
        return result
    }

    /**
     * Returns "" if the digest fails, and callers still add that to the list. "%02x" formats each
     * byte as unsigned, so byte -85 becomes "ab".
     */
    private fun sha256Hex(bytes: ByteArray): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(bytes)
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (t: Throwable) {
            ""
        }
    }
}
