/*
 * Builds a nested map describing the package landscape of the device: whether each package in a
 * fixed list is installed, a catalog of every installed package, APK files found by walking fixed
 * system and data directories, shared libraries, default handlers, input methods and device-admin
 * state. collect drives every step in sequence. It uses extractSignatures for certificate digests
 * and hashApkFile for file digests; hashApkFile first asks NativeCollector and falls back to
 * streaming the file itself. Each section catches its own failures and records an error key or an
 * empty collection, so one failing platform call does not stop the later sections.
 */
package com.elrilor.collector

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.elrilor.jni.NativeCollector
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.zip.CRC32

/**
 * Holds only the Context, used for the PackageManager, system services and the content resolver,
 * so instances carry no state between collect calls.
 */
class PackageMatrixCollector(private val context: Context) {

    companion object {
        /**
         * Package names looked up one by one in collect, and every entry becomes a key in the
         * probed map whether or not it is installed; a duplicate name would simply overwrite its
         * own result.
         */
        val PROBE_PACKAGES = listOf(
            // Magisk & Root Management Managers
            "com.topjohnwu.magisk",
            "io.github.vvb2060.magisk",
            "me.weishu.kernelsu",
            "io.github.a13e300.ksu",
            "me.bmax.apatch",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.oneclickroot",
            "com.zhiqupk.root",
            "com.m0narx.su",
            "com.thirdparty.superuser",
            "com.yellowes.su",

            // Root/System Manipulation Helpers & Tools
            "com.formyhm.mountoverlay",
            "com.koushikdutta.rommanager",
            "com.ramdroid.appquarantine",

            // Xposed / Hooking Frameworks
            "de.robv.android.xposed.installer",
            "org.meowcat.edxposed.manager",
            "org.lsposed.manager",
            "me.weishu.exp",
            "com.saurik.substrate",
            "com.canyie.pine",
            "com.swift.sandhook",
            "com.elderdrivers.riru",
            "tw.fatminmin.xposed.minminguard",
            "com.oasisfeng.greenify",
            "bin.mt.plus",

            // Packet Sniffing & Interception Tools
            "catch_.me_.if_.you_.can_",
            "com.guoshi.httpcanary",
            "app.greyshirts.sslcapture",
            "com.minhui.networkcapture",
            "com.charles.proxy",
            "org.sandrob.sandproxy",
            "com.emanuelef.remote_capture",

            // Reverse Engineering / APK Tampering Tools
            "com.apk.editor",
            "com.gmail.heagoo.apkeditor.pro",
            "com.chelpus.lackypatch",
            "com.dimonvideo.luckypatcher",
            "com.forpda.lp",
            "org.creeplays.hack",

            // Input Simulation / Autoclickers / Macro Recorders
            "com.truedevelopersstudio.automatictap.autoclicker",
            "com.simplehat.clicker",
            "com.phonephreak.automatictap",
            "com.karta.autoclicker",
            "com.arlosoft.macrodroid",
            "com.llamalab.automate",
            "net.dinglisch.android.taskerm",
            "com.buz.autoclicker",
            "com.speed.gc.autoclicker",
            "com.autoclicker.clicker",

            // Fake GPS / Spoofing Tools
            "com.lexa.fakegps",
            "com.rosteam.gpsemulator",
            "com.incorporateapps.fakegps.fre",
            "com.fakegps.mock",
            "com.gsmartstudio.fakegps",
            "com.location.changer",
            "com.appallapps.fakegpslocation",
            "com.fly.gps",
            "com.marlon.floating.fake.location",

            // Dual / Cloned-App / Multi-Account Managers
            "com.lbe.parallel.intl",
            "com.excelliance.dualservice",
            "com.vmos.pro",
            "com.vphonegao.dual",
            "io.va.exposed",
            "com.polestar.super.clone",
            "com.cloneapp.parallelspace.dualspace",
            "com.oasisfeng.island",
            "net.typeblog.shelter",
            "com.bly.dkplat",
            "com.qihoo.magic"
        )
    }

    /**
     * Returns a fresh mutable map on each call, filled in a fixed order: probed packages, full
     * catalog, catalog splits and counters, filesystem APKs, shared libraries, default handlers,
     * input methods, device admins; every top-level key is written even when its section failed.
     */
    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val pm = context.packageManager

        // Probe known suspicious packages
        val probeResults = mutableMapOf<String, Any?>()
        // Every listed name ends up with an "installed" flag, so consumers can tell a missing
        // package (false) from a failed lookup (false plus "error").
        for (pkg in PROBE_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, which is what
                // routes control to the installed=false branch below.
                val pi = getPackageInfoCompat(pm, pkg)
                // longVersionCode carries the full 64-bit code from API 28; older releases only
                // expose the int versionCode, widened here so both branches give a Long.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
                val ai = pi.applicationInfo
                // An empty path makes the hash step below use an empty map, so the apk_* fields
                // fall back to "", "" and 0L.
                val sourceDir = ai?.sourceDir ?: ""
                
                // Hash the base APK when its path is known
                val apkHash = if (sourceDir.isNotEmpty()) {
                    hashApkFile(sourceDir)
                } else {
                    emptyMap()
                }

                val signaturesDetail = extractSignatures(pm, pkg)
                // is_system tests FLAG_SYSTEM on the flags, treating a null ApplicationInfo as
                // flags 0, so it is false then; hash fields read keys from whichever map
                // hashApkFile returned, native or fallback.
                probeResults[pkg] = mapOf(
                    "installed" to true,
                    "version_code" to versionCode,
                    "version_name" to (pi.versionName ?: ""),
                    "first_install_time" to pi.firstInstallTime,
                    "last_update_time" to pi.lastUpdateTime,
                    "source_dir" to sourceDir,
                    "is_system" to ((ai?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0),
                    "signatures_sha256" to (signaturesDetail["signatures_sha256"] ?: emptyList<String>()),
                    "apk_sha256" to (apkHash["sha256"] ?: ""),
                    "apk_crc32" to (apkHash["crc32"] ?: ""),
                    "apk_size_bytes" to (apkHash["size_bytes"] ?: 0L)
                )
            } catch (e: PackageManager.NameNotFoundException) {
                // Absent packages get a single-key map, unlike installed ones with eleven keys, so
                // readers must check "installed" before reading other fields.
                probeResults[pkg] = mapOf("installed" to false)
            } catch (e: Throwable) {
                // Any other failure, for example from signature or hash work, is also reported as
                // not installed, but with the exception message attached.
                probeResults[pkg] = mapOf("installed" to false, "error" to (e.message ?: "Unknown error"))
            }
        }
        result["probed_suspicious_packages"] = probeResults

        // Exhaustive Inventory of Installed Packages
        val catalog = mutableListOf<Map<String, Any?>>()
        // These counters are bumped per package before the detail work that may throw, so a
        // package whose processing fails later is still counted here.
        var totalSys = 0
        var totalUser = 0
        var totalApex = 0
        var apksHashedCount = 0
        var splitApksHashedCount = 0
        try {
            // MATCH_UNINSTALLED_PACKAGES also returns packages removed with their data kept;
            // MATCH_APEX, added in API 29, adds APEX modules to the list.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_APEX
            } else {
                PackageManager.MATCH_UNINSTALLED_PACKAGES
            }

            // If this call itself throws, the loop never runs, the catalog stays empty and only
            // packages_scan_error explains why.
            val pkgs = pm.getInstalledPackages(flags)
            for (pi in pkgs) {
                val pkgDetail = mutableMapOf<String, Any?>()
                try {
                    val ai = pi.applicationInfo
                    // A null ApplicationInfo makes all three flag checks false, so such a package
                    // is counted as a user package.
                    val isSystem = ai != null && (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    val isUpdatedSystemApp = ai != null && (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    val isDebuggable = ai != null && (ai.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    // PackageInfo.isApex exists only from API 29, hence the version guard; on
                    // older devices every package reports false.
                    val isApex = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pi.isApex

                    // APEX and system counts are independent, so an APEX package that is also
                    // flagged system increments both.
                    if (isApex) totalApex++
                    if (isSystem) totalSys++ else totalUser++

                    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
                    val appLabel = ai?.loadLabel(pm)?.toString() ?: ""

                    // Top-level basic attributes
                    pkgDetail["package_name"] = pi.packageName
                    pkgDetail["app_label"] = appLabel
                    pkgDetail["version_code"] = versionCode
                    pkgDetail["version_name"] = pi.versionName ?: ""
                    pkgDetail["is_system"] = isSystem
                    pkgDetail["is_updated_system_app"] = isUpdatedSystemApp
                    pkgDetail["is_debuggable"] = isDebuggable
                    pkgDetail["is_apex"] = isApex
                    pkgDetail["enabled"] = ai?.enabled ?: false
                    pkgDetail["first_install_time"] = pi.firstInstallTime
                    pkgDetail["last_update_time"] = pi.lastUpdateTime
                    pkgDetail["shared_user_id"] = pi.sharedUserId ?: ""

                    // Expanded Application attributes
                    if (ai != null) {
                        pkgDetail["uid"] = ai.uid
                        pkgDetail["target_sdk_version"] = ai.targetSdkVersion
                        pkgDetail["min_sdk_version"] = ai.minSdkVersion
                        // compileSdkVersion and its codename exist on ApplicationInfo only from
                        // API 31, so the keys are absent on older devices rather than empty.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pkgDetail["compile_sdk_version"] = ai.compileSdkVersion
                            pkgDetail["compile_sdk_version_codename"] = ai.compileSdkVersionCodename ?: ""
                        }
                        pkgDetail["flags"] = ai.flags
                        // Zero-padded to eight hex digits, e.g. flags with only FLAG_SYSTEM (1)
                        // set give "0x00000001".
                        pkgDetail["flags_hex"] = String.format("0x%08x", ai.flags)
                        pkgDetail["public_source_dir"] = ai.publicSourceDir ?: ""
                        pkgDetail["native_library_dir"] = ai.nativeLibraryDir ?: ""
                        
                        // Hidden ABI fields, read via reflection
                        try {
                            // The primary ABI has its own catch so a missing field yields ""
                            // instead of skipping the secondary lookup.
                            val primaryAbi = try {
                                ai.javaClass.getField("primaryCpuAbi").get(ai) as? String ?: ""
                            } catch (e: Throwable) {
                                ""
                            }
                            pkgDetail["primary_cpu_abi"] = primaryAbi
                            
                            // A failure reading this field is swallowed by the outer catch,
                            // leaving primary_cpu_abi set but secondary_cpu_abi absent.
                            val secondaryAbi = ai.javaClass.getField("secondaryCpuAbi").get(ai) as? String ?: ""
                            pkgDetail["secondary_cpu_abi"] = secondaryAbi
                        } catch (inner: Throwable) {}
                    }

                    // Extract Installer Sources
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            // From API 30 the install source splits into installing, initiating
                            // and originating packages; each null becomes "".
                            val installSourceInfo = pm.getInstallSourceInfo(pi.packageName)
                            pkgDetail["installer_package_name"] = installSourceInfo.installingPackageName ?: ""
                            pkgDetail["initiating_package_name"] = installSourceInfo.initiatingPackageName ?: ""
                            pkgDetail["originating_package_name"] = installSourceInfo.originatingPackageName ?: ""
                        } catch (inner: Throwable) {
                            // On failure only the installer key is written, so the initiating and
                            // originating keys are missing rather than empty.
                            pkgDetail["installer_package_name"] = ""
                        }
                    } else {
                        try {
                            // Before API 30 only the installer package name is available, so the
                            // other two source keys never appear.
                            val installer = pm.getInstallerPackageName(pi.packageName)
                            pkgDetail["installer_package_name"] = installer ?: ""
                        } catch (inner: Throwable) {
                            pkgDetail["installer_package_name"] = ""
                        }
                    }

                    // Extract Signatures
                    val signaturesDetail = extractSignatures(pm, pi.packageName)
                    // Merges signature lists, has_multiple_signers and certificate_details
                    // directly into the package map rather than nesting them.
                    pkgDetail.putAll(signaturesDetail)

                    // APK Filesystem Paths & Hashing
                    val sourceDir = ai?.sourceDir
                    if (!sourceDir.isNullOrEmpty()) {
                        pkgDetail["source_dir"] = sourceDir
                        
                        // Hashing base APK live — this step collects SHA-256 and CRC-32
                        val baseHash = hashApkFile(sourceDir)
                        pkgDetail["base_apk_hash"] = baseHash
                        // A hash map without a non-empty sha256, such as a PERMISSION_DENIED or
                        // FILE_NOT_FOUND result, is stored but not counted as hashed.
                        val hSha256 = baseHash["sha256"] as String?
                        if (!hSha256.isNullOrEmpty()) {
                            apksHashedCount++
                        }
                    } else {
                        pkgDetail["source_dir"] = ""
                    }

                    // Split APK scanning & hashing
                    val splitSources = ai?.splitSourceDirs
                    // splitSourceDirs is null for packages with no split APKs, so split_apks_count
                    // and split_apks_inventory are only written when at least one split exists.
                    if (!splitSources.isNullOrEmpty()) {
                        val splitList = mutableListOf<Map<String, Any?>>()
                        for (splitPath in splitSources) {
                            val splitFile = java.io.File(splitPath)
                            val splitHash = hashApkFile(splitPath)
                            val splitDetail = mutableMapOf<String, Any?>(
                                "name" to splitFile.name,
                                "path" to splitPath
                            )
                            splitDetail.putAll(splitHash)
                            splitList.add(splitDetail)
                            
                            // Counts splits the same way as base APKs: only a non-empty sha256
                            // string counts.
                            val hSha256 = splitHash["sha256"] as String?
                            if (!hSha256.isNullOrEmpty()) {
                                splitApksHashedCount++
                            }
                        }
                        pkgDetail["split_apks_count"] = splitList.size
                        pkgDetail["split_apks_inventory"] = splitList
                    }

                    catalog.add(pkgDetail)
                } catch (e: Throwable) {
                    // The partial map keeps whatever keys were set before the failure, plus
                    // package_name and error; it has no is_system key, so the split below files it
                    // under user packages.
                    pkgDetail["package_name"] = pi.packageName
                    pkgDetail["error"] = e.message ?: "Failed to process package"
                    catalog.add(pkgDetail)
                }
            }
        } catch (e: Throwable) {
            // Any catalog entries added before this outer failure are kept and still published
            // below.
            result["packages_scan_error"] = e.message ?: "Failed to scan packages"
        }
        
        // Both keys reference the same list object, so a consumer changing one sees the change in
        // the other.
        result["installed_apks_exhaustive_catalog"] = catalog
        result["installed_packages_inventory"] = catalog

        // Split the catalog into system, user and APEX lists
        val systemApks = mutableListOf<Map<String, Any?>>()
        val userApks = mutableListOf<Map<String, Any?>>()
        val apexApks = mutableListOf<Map<String, Any?>>()

        // Splits by the stored flags rather than the counters above; an APEX package flagged
        // system lands in both the APEX and system lists.
        for (pkg in catalog) {
            val isApex = pkg["is_apex"] as? Boolean ?: false
            val isSystem = pkg["is_system"] as? Boolean ?: false

            if (isApex) apexApks.add(pkg)
            if (isSystem) systemApks.add(pkg) else userApks.add(pkg)
        }

        result["system_apks_catalog"] = systemApks
        result["user_installed_apks_catalog"] = userApks
        result["apex_packages_catalog"] = apexApks
        result["total_packages_count"] = catalog.size
        result["total_system_apks_count"] = systemApks.size
        result["total_user_installed_apks_count"] = userApks.size
        // These counters can differ from the list sizes above: entries whose processing failed are
        // counted by their real system flag here but filed as user in the lists.
        result["total_system_packages"] = totalSys
        result["total_user_packages"] = totalUser
        result["total_apex_packages"] = totalApex
        result["total_apks_hashed"] = apksHashedCount
        result["total_split_apks_hashed"] = splitApksHashedCount

        // Independent scan of APK files on the filesystem
        val systemApkDirs = listOf(
            "/system/app",
            "/system/priv-app",
            "/system/framework",
            "/system/overlay",
            "/system_ext/app",
            "/system_ext/priv-app",
            "/system_ext/overlay",
            "/product/app",
            "/product/priv-app",
            "/product/overlay",
            "/vendor/app",
            "/vendor/priv-app",
            "/vendor/overlay",
            "/odm/app",
            "/odm/priv-app",
            "/odm/overlay"
        )

        val fsSystemApks = mutableListOf<Map<String, Any?>>()
        // Directories that are missing on a given device are skipped, so only partitions that
        // exist add entries.
        for (dirPath in systemApkDirs) {
            val dir = java.io.File(dirPath)
            if (dir.exists() && dir.isDirectory) {
                // With maxDepth 3, files are hashed in the directory itself and up to three levels
                // of subdirectories below it.
                scanApksRecursively(dir, fsSystemApks, maxDepth = 3)
            }
        }

        val fsDataApks = mutableListOf<Map<String, Any?>>()
        val dataAppDir = java.io.File("/data/app")
        // The canRead check is made only for /data/app, so when it is not readable the data
        // inventory stays empty with no error key.
        if (dataAppDir.exists() && dataAppDir.isDirectory && dataAppDir.canRead()) {
            scanApksRecursively(dataAppDir, fsDataApks, maxDepth = 3)
        }

        result["filesystem_system_apks_inventory"] = fsSystemApks
        result["filesystem_data_apks_inventory"] = fsDataApks
        result["total_filesystem_system_apks_count"] = fsSystemApks.size
        result["total_filesystem_data_apks_count"] = fsDataApks.size

        // Extract System Shared Libraries
        val sharedLibs = mutableListOf<Map<String, Any?>>()
        try {
            val sls = pm.getSharedLibraries(0)
            for (sl in sls) {
                val libDetail = mutableMapOf<String, Any?>()
                libDetail["name"] = sl.name
                // longVersion is read as the library version; for builtin libraries the platform
                // may report a placeholder rather than a real version.
                libDetail["version"] = sl.longVersion
                
                // Map SharedLibraryInfo type constants to names
                val typeStr = when (sl.type) {
                    // The numbers follow the SharedLibraryInfo type constants; unknown future
                    // types are kept as TYPE_ plus the raw number instead of being dropped.
                    0 -> "BUILTIN"
                    1 -> "DYNAMIC"
                    2 -> "STATIC"
                    3 -> "SDK_PACKAGE"
                    else -> "TYPE_${sl.type}"
                }
                libDetail["type"] = typeStr
                // The name of the package that declares the library, read from its
                // VersionedPackage.
                libDetail["declaring_package"] = sl.declaringPackage.packageName
                sharedLibs.add(libDetail)
            }
        } catch (e: Throwable) {
            // The fallback runs outside any try, and entries already added before the failure stay
            // in the list with the name-only fallback entries appended after them.
            val sysLibs = pm.systemSharedLibraryNames ?: emptyArray()
            for (name in sysLibs) {
                sharedLibs.add(mapOf("name" to name, "type" to "BUILTIN"))
            }
        }
        result["system_shared_libraries_catalog"] = sharedLibs
        result["total_shared_libraries_count"] = sharedLibs.size

        // Full Default Applications & System Handlers Matrix
        val defaultApps = mutableMapOf<String, Any?>()
        try {
            // Launchers (Home)
            val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // MATCH_DEFAULT_ONLY limits matches to activities in the default category; when no
            // default is chosen the platform can resolve to its chooser activity instead of a real
            // launcher.
            val resolveHome = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            // "NONE" marks an unresolved handler so every default-app key holds a string.
            defaultApps["default_launcher_package"] = resolveHome?.activityInfo?.packageName ?: "NONE"
            defaultApps["default_launcher_activity"] = resolveHome?.activityInfo?.name ?: "NONE"

            // Browser (Web Browser)
            val browserIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.google.com"))
            val resolveBrowser = pm.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
            defaultApps["default_browser_package"] = resolveBrowser?.activityInfo?.packageName ?: "NONE"

            // SMS & Telephony Clients
            defaultApps["default_sms_package"] = android.provider.Telephony.Sms.getDefaultSmsPackage(context) ?: "NONE"
            
            // Default Dialer / Telephony Application
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? android.telecom.TelecomManager
            // The service is cast with as?, so if it is unavailable the dialer falls back to
            // "NONE" instead of throwing.
            defaultApps["default_dialer_package"] = telecomManager?.defaultDialerPackage ?: "NONE"

            // Default Input Method Editor (Keyboard / IME)
            val currentIme = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD)
            // The secure setting holds the component id of the current IME; a null from the
            // resolver becomes "NONE".
            defaultApps["default_input_method"] = currentIme ?: "NONE"

            // Voice assistant / Interaction Service
            val voiceService = android.provider.Settings.Secure.getString(context.contentResolver, "voice_interaction_service")
            // Read by raw key name; a device without that setting yields "NONE".
            defaultApps["default_voice_interaction_service"] = voiceService ?: "NONE"
        } catch (e: Throwable) {
            // All handler lookups share one try, so a failure keeps the keys written so far, adds
            // "error" and skips the rest.
            defaultApps["error"] = e.message ?: "Failed"
        }
        result["default_apps_and_system_handlers"] = defaultApps

        // Collect Installed Input Methods
        val inputMethods = mutableListOf<Map<String, Any?>>()
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
            // A missing service yields an empty list; any exception during iteration leaves the
            // entries gathered so far and is ignored.
            val installedImes = imm?.inputMethodList ?: emptyList()
            for (ime in installedImes) {
                inputMethods.add(mapOf(
                    "id" to ime.id,
                    "package_name" to ime.packageName,
                    "service_name" to ime.serviceName,
                    "settings_activity" to (ime.settingsActivity ?: ""),
                    "subtypes_count" to ime.subtypeCount
                ))
            }
        } catch (e: Throwable) {}
        // The key is always present, holding an empty list when nothing could be read.
        result["input_methods_catalog"] = inputMethods

        // Detect Device Admin Receivers / Profile Owners
        val deviceAdminMatrix = mutableMapOf<String, Any?>()
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            if (dpm != null) {
                // activeAdmins can be null when no admin is active, which becomes a count of 0 and
                // an empty list.
                val activeAdmins = dpm.activeAdmins
                deviceAdminMatrix["active_admins_count"] = activeAdmins?.size ?: 0
                deviceAdminMatrix["active_admins"] = activeAdmins?.map { it.packageName + "/" + it.className } ?: emptyList<String>()
                // Both owner checks ask about this app's own package, not about the admins listed
                // above.
                deviceAdminMatrix["is_device_owner"] = dpm.isDeviceOwnerApp(context.packageName)
                deviceAdminMatrix["is_profile_owner"] = dpm.isProfileOwnerApp(context.packageName)
            }
        } catch (e: Throwable) {
            deviceAdminMatrix["error"] = e.message ?: "Failed"
        }
        // The map is empty when the policy service is unavailable, since no key is set in that
        // case.
        result["device_admin_and_policy_matrix"] = deviceAdminMatrix

        return result
    }

    /**
     * Walks dir depth-first and adds one map per .apk file to outList. Depth counts from 0 at the
     * start directory, so with maxDepth 3 a path /a/b/c/d/x.apk under start /a is hashed (d is
     * depth 3) but anything inside d's subdirectories is not.
     */
    private fun scanApksRecursively(
        dir: java.io.File,
        outList: MutableList<Map<String, Any?>>,
        maxDepth: Int,
        currentDepth: Int = 0
    ) {
        // Stops descent once the depth limit is passed, bounding the walk on deep trees and
        // symlinked loops.
        if (currentDepth > maxDepth) return
        // listFiles returns null for unreadable directories, which silently ends that branch.
        val files = dir.listFiles() ?: return
        for (f in files) {
            if (f.isDirectory) {
                // Recurses before handling later siblings, so entries appear in depth-first order,
                // and sibling order follows whatever listFiles returns.
                scanApksRecursively(f, outList, maxDepth, currentDepth + 1)
            } else if (f.isFile && f.name.endsWith(".apk")) {
                val h = hashApkFile(f.absolutePath)
                outList.add(
                    mutableMapOf<String, Any?>(
                        "name" to f.name,
                        "path" to f.absolutePath
                    ).apply { putAll(h) }
                )
            }
        }
    }

    /**
     * Asks for signing certificates on API 28+ and the deprecated signatures flag below it; both
     * throw NameNotFoundException for an absent package, which collect relies on.
     */
    private fun getPackageInfoCompat(pm: PackageManager, packageName: String): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        }
    }

    /**
     * Returns SHA-256, SHA-1 and MD5 digest lists plus parsed certificate fields for a package's
     * signers. It always returns all five keys: a lookup failure leaves the lists empty and
     * has_multiple_signers false. The hash lists follow the order of the signature array, but
     * certificate_details can be shorter when a certificate fails to parse.
     */
    private fun extractSignatures(pm: PackageManager, packageName: String): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val sha256List = mutableListOf<String>()
        val sha1List = mutableListOf<String>()
        val md5List = mutableListOf<String>()
        val certDetailsList = mutableListOf<Map<String, Any?>>()

        // Stays false before API 28, where signing info is not queried.
        var hasMultipleSigners = false

        try {
            val certFactory = CertificateFactory.getInstance("X.509")
            // On API 28+ a package signed by several keys reports its current signers, while a
            // single-signer package reports its certificate history, which can contain more than
            // one entry after key rotation.
            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = pi.signingInfo
                if (signingInfo != null) {
                    // Must be checked first, since signingCertificateHistory is meant only for the
                    // single-signer case.
                    hasMultipleSigners = signingInfo.hasMultipleSigners()
                    if (hasMultipleSigners) {
                        signingInfo.apkContentsSigners
                    } else {
                        signingInfo.signingCertificateHistory
                    }
                } else {
                    null
                }
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }

            // A null array, for example when signingInfo is missing, leaves every list empty
            // without an error.
            if (signatures != null) {
                for (sig in signatures) {
                    val bytes = sig.toByteArray()
                    
                    // Hashes
                    val sha256 = digestHex(bytes, "SHA-256")
                    val sha1 = digestHex(bytes, "SHA-1")
                    val md5 = digestHex(bytes, "MD5")

                    // digestHex returns "" when an algorithm is unavailable, so that hash is left
                    // out and the three lists can differ in length.
                    if (sha256.isNotEmpty()) sha256List.add(sha256)
                    if (sha1.isNotEmpty()) sha1List.add(sha1)
                    if (md5.isNotEmpty()) md5List.add(md5)

                    // Generate X.509 record details
                    try {
                        // The signature bytes are the DER certificate encoding; a parse failure
                        // skips only this certificate's details while its digests are kept.
                        val cert = certFactory.generateCertificate(ByteArrayInputStream(bytes)) as? X509Certificate
                        if (cert != null) {
                            certDetailsList.add(
                                mapOf(
                                    "subject_dn" to (cert.subjectDN?.name ?: ""),
                                    "issuer_dn" to (cert.issuerDN?.name ?: ""),
                                    "serial_number" to (cert.serialNumber?.toString(16) ?: ""),
                                    "sig_alg_name" to (cert.sigAlgName ?: ""),
                                    "not_before" to (cert.notBefore?.time?.toString() ?: ""),
                                    "not_after" to (cert.notAfter?.time?.toString() ?: "")
                                )
                            )
                        }
                    } catch (inner: Throwable) {}
                }
            }
        } catch (e: Throwable) {}

        // Keys are written even when empty so that collect can read signatures_sha256 without a
        // null check.
        result["signatures_sha256"] = sha256List
        result["signatures_sha1"] = sha1List
        result["signatures_md5"] = md5List
        result["has_multiple_signers"] = hasMultipleSigners
        result["certificate_details"] = certDetailsList

        return result
    }

    /**
     * Returns a map of file facts for one path. The result is empty for an empty path, has
     * exists=false for a missing file, uses the native result when it reports success, and
     * otherwise streams the file. Callers count a file as hashed only when the map holds a
     * non-empty "sha256".
     */
    private fun hashApkFile(path: String): Map<String, Any?> {
        // Empty path gives an empty map, which collect turns into default values.
        if (path.isEmpty()) return emptyMap()
        val file = File(path)
        // Reports a missing file before any native or Java read is attempted.
        if (!file.exists()) {
            return mapOf("exists" to false, "error" to "FILE_NOT_FOUND")
        }

        // 1. Native hash via NativeCollector
        val nativeHash = runCatching { NativeCollector.computeFileHash(path) }.getOrDefault(emptyMap())
        // The native map is trusted only when its "exists" value equals the string "true"; a
        // Boolean or any other value sends control to the Java fallback.
        if (nativeHash.isNotEmpty() && nativeHash["exists"] == "true") {
            return nativeHash
        }

        // 2. Fallback when the native hash is unavailable
        return try {
            // This return exits hashApkFile directly from inside the try, giving size and
            // timestamp without digests.
            if (!file.canRead()) {
                return mapOf(
                    "exists" to true,
                    "path" to path,
                    "size_bytes" to file.length(),
                    "last_modified" to file.lastModified(),
                    "error" to "PERMISSION_DENIED"
                )
            }

            val sha256Digest = MessageDigest.getInstance("SHA-256")
            val crc32Digest = CRC32()
            // SHA-256 and CRC-32 are fed from the same 64 KiB buffer, so the file is read only
            // once.
            file.inputStream().use { fis ->
                val buffer = ByteArray(65536)
                var bytesRead = 0
                // read returns -1 at end of file; only the first bytesRead bytes of each chunk are
                // valid, which is why both updates pass that length.
                while (fis.read(buffer).also { bytesRead = it } > 0) {
                    sha256Digest.update(buffer, 0, bytesRead)
                    crc32Digest.update(buffer, 0, bytesRead)
                }
            }
            val sha256Bytes = sha256Digest.digest()
            // Byte values print as unsigned two-digit hex, e.g. -1 becomes "ff" and 10 becomes
            // "0a", giving 64 characters for SHA-256.
            val shaHex = sha256Bytes.joinToString("") { "%02x".format(it) }
            // The CRC value is padded to eight hex digits, e.g. 0x1a2b prints as "00001a2b".
            val crcHex = String.format("%08x", crc32Digest.value)

            mapOf(
                "exists" to true,
                "path" to path,
                "size_bytes" to file.length(),
                "sha256" to shaHex,
                "crc32" to crcHex,
                "last_modified" to file.lastModified()
            )
        } catch (e: Throwable) {
            // A read failure still reports the file as existing, with size and timestamp, but no
            // digests, so it is not counted as hashed.
            mapOf(
                "exists" to true,
                "path" to path,
                "size_bytes" to file.length(),
                "last_modified" to file.lastModified(),
                "error" to (e.message ?: "Read error")
            )
        }
    }

    /**
     * Returns lowercase hex of the digest, or "" when the algorithm is unsupported; callers drop
     * empty results.
     */
    private fun digestHex(bytes: ByteArray, algorithm: String): String {
        return try {
            val md = MessageDigest.getInstance(algorithm)
            val digested = md.digest(bytes)
            digested.joinToString("") { "%02x".format(it) }
        } catch (e: Throwable) {
            ""
        }
    }
}
