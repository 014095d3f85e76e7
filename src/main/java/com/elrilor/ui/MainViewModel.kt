/*
 * Drives one collection on a background scope and publishes progress through a StateFlow. The run
 * starts with the dual-layer question scan, then works through a list of named deep steps that
 * fill a Java and a native deep map, makes a native bulk call, and keeps a dynamic trace running
 * alongside. It then compares the two layers key by key, builds per-block summaries and
 * diagnostics, and writes everything as pretty-printed JSON. A failing deep step or native call
 * only adds a line to the error list; anything else that throws ends the run with an error state.
 */
package com.elrilor.ui

import android.content.Context
import android.os.Build
import com.elrilor.collector.AccountCollector
import com.elrilor.collector.AudioCollector
import com.elrilor.collector.BatteryCollector
import com.elrilor.collector.BiometricCollector
import com.elrilor.collector.BluetoothCollector
import com.elrilor.collector.BuildInfoCollector
import com.elrilor.collector.CameraCollector
import com.elrilor.collector.CpuCollector
import com.elrilor.collector.DisplayCollector
import com.elrilor.collector.DisplayManagerCollector
import com.elrilor.collector.DualSpaceCollector
import com.elrilor.collector.DynamicTraceCollector
import com.elrilor.collector.HapticCollector
import com.elrilor.collector.IdentityCollector
import com.elrilor.collector.InputCollector
import com.elrilor.collector.LocaleCollector
import com.elrilor.collector.LocationCollector
import com.elrilor.collector.MediaCodecCollector
import com.elrilor.collector.MemoryCollector
import com.elrilor.collector.NfcCollector
import com.elrilor.collector.OpenGLCollector
import com.elrilor.collector.PackageCollector
import com.elrilor.collector.ProcFsCollector
import com.elrilor.collector.SensorCollector
import com.elrilor.collector.StorageCollector
import com.elrilor.collector.SystemPropsCollector
import com.elrilor.collector.TelephonyCollector
import com.elrilor.collector.UwbCollector
import com.elrilor.jni.NativeCollector
import com.elrilor.model.BlockDiagnostics
import com.elrilor.model.BlockEntry
import com.elrilor.model.BlockResult
import com.elrilor.model.BlockSummary
import com.elrilor.model.CollectionResult
import com.elrilor.model.CollectionStats
import com.elrilor.model.ComparisonAndDiagnostics
import com.elrilor.model.CppBlock
import com.elrilor.model.DeviceSummary
import com.elrilor.model.DiagnosticsReport
import com.elrilor.model.DiagnosticsSummary
import com.elrilor.model.DiffEntry
import com.elrilor.model.DynamicTraceData
import com.elrilor.model.FieldResult
import com.elrilor.model.IssueItem
import com.elrilor.model.JavaBlock
import com.elrilor.model.LayerEntry
import com.elrilor.model.LayerStats
import com.elrilor.model.MatchResult
import com.elrilor.model.MismatchItem
import com.elrilor.model.Question
import com.elrilor.model.QuestionBank
import com.elrilor.model.SecurityFlag
import com.google.gson.GsonBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runs one collection: the dual-layer question scan, the deep steps, the native bulk collectors
 * and the dynamic trace, then assembles the CollectionResult and writes it as a JSON file.
 */
class MainViewModel(val context: Context) {

    /**
     * This is internal so module code that receives this view model can update it, while the UI
     * only sees the read-only state below.
     */
    internal val _state = MutableStateFlow(CollectionState())
    val state: StateFlow<CollectionState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later runs and the trace
     * coroutine can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * serializeNulls keeps null-valued keys in the report. Special floating-point values are
     * allowed because Gson otherwise throws on NaN or Infinity.
     */
    private val gson = GsonBuilder()
        .serializeNulls()
        .serializeSpecialFloatingPointValues()
        .setPrettyPrinting()
        .create()

    /** Starts a run unless one is already going. */
    fun startCollection() {
        // The check and the state change happen under one lock, so two quick taps cannot both
        // start a run. The flag is cleared only at the end of runCollection or in the catch below.
        synchronized(this) {
            if (_state.value.isCollecting) return
            _state.value = CollectionState(isCollecting = true, currentStep = "[1/4] Đang khởi động")
        }
        // The IO dispatcher replaces the scope's Default dispatcher for this job only.
        scope.launch(Dispatchers.IO) {
            try {
                runCollection()
            } catch (e: Throwable) {
                // The failure keeps whatever progress and step were last shown and adds only the
                // error text.
                _state.value = _state.value.copy(
                    isCollecting = false,
                    error = "${e.javaClass.simpleName}: ${e.message}"
                )
            }
        }
    }

    private fun runCollection() {
        // [1/4] Dual-layer question scan, over the bank as it stands now (a new Downloads override
        // counts from the next Start on)
        QuestionBank.reload(context)
        // A fresh LongRef is created per run and handed to the reporter along with this view
        // model.
        val dual = DualSpaceCollector(context).collect(ScanProgressReporter(Ref.LongRef(), this))
        // The scan's errors are copied into a mutable list so the later phases can append to it.
        val errors = dual.errors.toMutableList()

        // [2/4] Deep steps, native bulk collectors and the dynamic trace
        val trace = DynamicTraceCollector(context)
        // The trace runs on this view model's scope while the deep steps and the native call
        // execute. It is stopped only after both have finished.
        trace.start(scope)
        val javaDeepMap = mutableMapOf<String, Any?>()
        val cppDeepMap = mutableMapOf<String, Any?>()
        val steps = deepSteps(dual, javaDeepMap, cppDeepMap)
        // With 55 steps, progress runs from 80 at the first step to 80 + 540/55 = 89 at the last,
        // using integer division. It therefore stays below the 90 set next.
        steps.forEachIndexed { i, (name, step) ->
            _state.value = _state.value.copy(
                currentStep = "[2/4] $name (${i + 1}/${steps.size})",
                progress = 80 + (i * 10) / steps.size
            )
            // Each step is isolated: a throw is recorded with the step name and the loop moves on
            // to the next step.
            try {
                step()
            } catch (e: Throwable) {
                errors += "[Step/$name] ${e.javaClass.simpleName}: ${e.message}"
            }
        }
        _state.value = _state.value.copy(currentStep = "[2/4] NativeCollector.collectAll", progress = 90)
        // If the bulk call throws, its data becomes an empty map, so the cpp properties map in the
        // report is empty.
        val nativeData = try {
            val (data, nativeErrors) = NativeCollector.collectAll()
            errors += nativeErrors
            data
        } catch (e: Throwable) {
            errors += "[Native/collectAll] ${e.javaClass.simpleName}: ${e.message}"
            emptyMap()
        }
        val traceData = trace.stop()

        // [3/4] Report
        _state.value = _state.value.copy(currentStep = "[3/4] Đang tổng hợp báo cáo", progress = 93)
        val result = buildResult(dual, javaDeepMap, cppDeepMap, nativeData, traceData, errors)

        // [4/4] Write
        _state.value = _state.value.copy(currentStep = "[4/4] Đang ghi báo cáo", progress = 97)
        val file = writeReport(result)
        val stats = result.stats
        // buildResult always sets diagnostics, so this non-null assertion holds.
        val diagnostics = result.diagnostics!!
        // The summary formats the health score with Locale.US, so it always uses a decimal point,
        // for example 66.666 becomes 66.7.
        _state.value = _state.value.copy(
            isCollecting = false,
            isComplete = true,
            progress = 100,
            currentStep = "Hoàn tất",
            summaryText = "Câu hỏi: ${stats.total_questions} | Java OK: ${stats.java_ok} | " +
                "Native OK: ${stats.native_ok}\nKhớp: ${stats.match_count} | " +
                "Lệch: ${stats.mismatch_count} | Java only: ${stats.java_only_count} | " +
                "Native only: ${stats.native_only_count} | Cả hai không có: ${stats.both_unavailable_count}" +
                "\nĐiểm sức khỏe: ${"%.1f".format(Locale.US, diagnostics.health_score_pct)}% | " +
                "Kết luận: ${diagnostics.verdict}\nLỗi thu thập: ${result.collection_errors.size}",
            uploadStatus = "Đã lưu: ${file.absolutePath}"
        )
    }

    /**
     * The names serve only as progress labels and error prefixes. Each lambda writes into
     * javaDeepMap or cppDeepMap, and IntegrityHashes gets both. The keys buildResult reads later,
     * such as width_px or selinux_enforce, come from these maps.
     */
    private fun deepSteps(
        dual: DualSpaceCollector.DualResult,
        javaDeepMap: MutableMap<String, Any?>,
        cppDeepMap: MutableMap<String, Any?>
    ): List<Pair<String, () -> Unit>> = listOf(
        "AccessibilityNotification" to AccessibilityNotificationStep(this, javaDeepMap),
        "AdvancedNetworkAndBle" to AdvancedNetworkAndBleStep(this, javaDeepMap),
        "AudioHardwareAndLatency" to AudioHardwareAndLatencyStep(this, javaDeepMap),
        "AudioSystemExhaustive" to AudioSystemExhaustiveStep(this, javaDeepMap),
        "BatteryPowerDeep" to BatteryPowerDeepStep(this, javaDeepMap),
        "CameraHal3" to CameraHal3Step(this, javaDeepMap),
        "CellularTowersAndSignals" to CellularTowersAndSignalsStep(this, javaDeepMap),
        "ComprehensiveHardware" to ComprehensiveHardwareStep(this, javaDeepMap),
        "ConfigurationScreenMetrics" to ConfigurationScreenMetricsStep(this, javaDeepMap),
        "CryptoCatalog" to CryptoCatalogStep(javaDeepMap),
        "CryptoProviders" to CryptoProvidersStep(javaDeepMap),
        "CryptoSsl" to CryptoSslStep(this, javaDeepMap),
        "DeepSystemState" to DeepSystemStateStep(this, javaDeepMap),
        "DirectoryInventory" to DirectoryInventoryStep(javaDeepMap),
        "DisplayCutoutSilicon" to DisplayCutoutSiliconStep(this, javaDeepMap),
        "DisplayHdrAndCutout" to DisplayHdrAndCutoutStep(this, javaDeepMap),
        "DisplayVsync" to DisplayVsyncStep(javaDeepMap),
        "DrmSiliconSecurity" to DrmSiliconSecurityStep(javaDeepMap),
        "DualSpaceFilesystem" to DualSpaceFilesystemStep(dual, cppDeepMap),
        "FullHardwareMirror" to FullHardwareMirrorStep(this, javaDeepMap),
        "HapticPrimitives" to HapticPrimitivesStep(this, javaDeepMap),
        "HardwareSensors" to HardwareSensorsStep(this, javaDeepMap),
        "HighFrequencyImu" to HighFrequencyImuStep(this, javaDeepMap),
        "IcuAndFontTypography" to IcuAndFontTypographyStep(this, javaDeepMap),
        "InputDevicesDeepMotion" to InputDevicesDeepMotionStep(this, javaDeepMap),
        "IntegrityHashes" to IntegrityHashesStep(this, cppDeepMap, javaDeepMap),
        "KernelNetworkAndHardware" to KernelNetworkAndHardwareStep(cppDeepMap),
        "KeystoreAttestationAndBinder" to KeystoreAttestationAndBinderStep(this, javaDeepMap),
        "LocationGnssHardware" to LocationGnssHardwareStep(this, javaDeepMap),
        "MediaCodecSilicon" to MediaCodecSiliconStep(javaDeepMap),
        "MicrophoneAndAudioSilicon" to MicrophoneAndAudioSiliconStep(this, javaDeepMap),
        "NativeDeepGroundTruth" to NativeDeepGroundTruthStep(cppDeepMap),
        "NegativeSysprop" to NegativeSyspropStep(javaDeepMap),
        "NetworkLinkCapabilities" to NetworkLinkCapabilitiesStep(this, javaDeepMap),
        "OemStoreCatalog" to OemStoreCatalogStep(this, javaDeepMap),
        "OpenGlHardwareLimits" to OpenGlHardwareLimitsStep(cppDeepMap),
        "PackageMatrix" to PackageMatrixStep(this, javaDeepMap),
        "PowerThermalAndColorMode" to PowerThermalAndColorModeStep(this, javaDeepMap),
        "RuntimeProcesses" to RuntimeProcessesStep(javaDeepMap, this),
        "SettingsProviderFull" to SettingsProviderFullStep(javaDeepMap, this),
        "ShellCommand" to ShellCommandStep(javaDeepMap),
        "ShopeeRisk" to ShopeeRiskStep(this, javaDeepMap),
        "StorageVolumeArchitecture" to StorageVolumeArchitectureStep(this, javaDeepMap),
        "SystemPackages" to SystemPackagesStep(this, javaDeepMap),
        "SystemPropertiesReflection" to SystemPropertiesReflectionStep(javaDeepMap),
        "TelephonyExhaustive" to TelephonyExhaustiveStep(this, javaDeepMap),
        "TelephonyModemHardware" to TelephonyModemHardwareStep(this, javaDeepMap),
        "TouchAndForce" to TouchAndForceStep(javaDeepMap, this),
        "TouchKinematics" to TouchKinematicsStep(javaDeepMap),
        "UncalibratedSensors" to UncalibratedSensorsStep(this, javaDeepMap),
        "UsbHardware" to UsbHardwareStep(javaDeepMap, this),
        "UserDeviceSecurity" to UserDeviceSecurityStep(this, javaDeepMap),
        "UwbAndAdvancedSensors" to UwbAndAdvancedSensorsStep(this, javaDeepMap),
        "WebViewAndSystemFeatures" to WebViewAndSystemFeaturesStep(this, javaDeepMap),
        "WifiBluetoothExhaustive" to WifiBluetoothExhaustiveStep(this, javaDeepMap)
    )

    /** Runs the 26 FieldResult collectors and returns each result's key and value. */
    fun collectFullHardwareMirror(context: Context): Map<String, Any?> {
        // Collectors run in list order with no catch here, so a throw from any one of them ends
        // the whole call.
        val collectors: List<() -> List<FieldResult>> = listOf(
            { AccountCollector(context).collect() },
            { AudioCollector(context).collect() },
            { BatteryCollector(context).collect() },
            { BiometricCollector(context).collect() },
            { BluetoothCollector(context).collect() },
            { BuildInfoCollector().collect() },
            { CameraCollector(context).collect() },
            { CpuCollector().collect() },
            { DisplayCollector(context).collect() },
            { DisplayManagerCollector(context).collect() },
            { HapticCollector(context).collect() },
            { IdentityCollector(context).collect() },
            { InputCollector(context).collect() },
            { LocaleCollector(context).collect() },
            { LocationCollector(context).collect() },
            { MediaCodecCollector().collect() },
            { MemoryCollector(context).collect() },
            { NfcCollector(context).collect() },
            { OpenGLCollector().collect() },
            { PackageCollector(context).collect() },
            { ProcFsCollector().collect() },
            { SensorCollector(context).collect() },
            { StorageCollector(context).collect() },
            { SystemPropsCollector().collect() },
            { TelephonyCollector(context).collect() },
            { UwbCollector(context).collect() }
        )
        val mirror = mutableMapOf<String, Any?>()
        for (collect in collectors) {
            // Results go into one flat map, so when two collectors report the same key the later
            // one wins.
            for (r in collect()) mirror[r.key] = r.value
        }
        return mirror
    }

    private fun buildResult(
        dual: DualSpaceCollector.DualResult,
        javaDeepMap: Map<String, Any?>,
        cppDeepMap: Map<String, Any?>,
        nativeData: Map<String, Any?>,
        traceData: DynamicTraceData,
        errors: List<String>
    ): CollectionResult {
        // Both layers are listed in their map's iteration order.
        val javaLayer = dual.javaMap.values.toList()
        val nativeLayer = dual.nativeMap.values.toList()
        val diff = buildDiff(dual.javaMap, dual.nativeMap)
        val javaStats = layerStats(javaLayer)
        val nativeStats = layerStats(nativeLayer)
        // DiffEntry.match is a string, so the counts are keyed by enum name, and a result that
        // never occurs counts as 0.
        val matches = diff.groupingBy { it.match }.eachCount()
        fun count(m: MatchResult) = matches[m.name] ?: 0
        val questions = QuestionBank.ALL
        @Suppress("UNCHECKED_CAST")
        val risks = (javaDeepMap["sps_assess_risk_types"] as? List<String>) ?: emptyList()
        val diagnostics = buildDiagnostics(questions, dual.javaMap, dual.nativeMap, diff, risks,
            javaDeepMap["sps_assess_risk_bitmap"])
        @Suppress("UNCHECKED_CAST")
        return CollectionResult(
            collected_at = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date()),
            android_version = Build.VERSION.SDK_INT,
            device_summary = buildDeviceSummary(javaDeepMap, cppDeepMap, risks),
            java = JavaBlock(
                stats = javaStats,
                layer_entries = javaLayer,
                properties_map = javaLayer.associate { it.key to it.value },
                deep_ground_truth = javaDeepMap
            ),
            cpp = CppBlock(
                stats = nativeStats,
                layer_entries = nativeLayer,
                properties_map = nativeData as Map<String, Any>,
                deep_ground_truth = cppDeepMap as Map<String, Any>
            ),
            comparison_and_diagnostics = ComparisonAndDiagnostics(
                match_count = count(MatchResult.MATCH),
                mismatch_count = count(MatchResult.MISMATCH),
                java_only_count = count(MatchResult.JAVA_ONLY),
                native_only_count = count(MatchResult.NATIVE_ONLY),
                both_unavailable_count = count(MatchResult.BOTH_UNAVAILABLE),
                diff = diff,
                mismatches = diagnostics.mismatches,
                diagnostics = diagnostics
            ),
            java_layer = javaLayer,
            native_layer = nativeLayer,
            diff = diff,
            dynamic_trace = traceData,
            collection_errors = errors,
            stats = CollectionStats(
                total_questions = QuestionBank.ALL.size,
                java_ok = javaStats.ok_count,
                java_permission_denied = javaStats.permission_denied_count,
                java_unsupported = javaStats.unsupported_count,
                java_unavailable = javaStats.unavailable_count,
                java_not_implemented = javaStats.not_implemented_count,
                native_ok = nativeStats.ok_count,
                native_unsupported = nativeStats.unsupported_count,
                native_unavailable = nativeStats.unavailable_count,
                match_count = count(MatchResult.MATCH),
                mismatch_count = count(MatchResult.MISMATCH),
                java_only_count = count(MatchResult.JAVA_ONLY),
                native_only_count = count(MatchResult.NATIVE_ONLY),
                both_unavailable_count = count(MatchResult.BOTH_UNAVAILABLE)
            ),
            blocks = buildBlocks(questions, dual.javaMap, dual.nativeMap, diff),
            diagnostics = diagnostics
        )
    }

    private fun buildDeviceSummary(
        javaDeepMap: Map<String, Any?>,
        cppDeepMap: Map<String, Any?>,
        risks: List<String>
    ): DeviceSummary {
        val d = DeviceSummary()
        // A null or blank value falls back to the default in a fresh DeviceSummary.
        fun text(value: Any?, default: String) = value?.toString()?.takeIf { it.isNotBlank() } ?: default
        val buildProps = cppDeepMap["build_properties"] as? Map<*, *>
        val width = javaDeepMap["width_px"]
        val height = javaDeepMap["height_px"]
        return DeviceSummary(
            brand = text(Build.BRAND, d.brand),
            model = text(Build.MODEL, d.model),
            manufacturer = text(Build.MANUFACTURER, d.manufacturer),
            device = text(Build.DEVICE, d.device),
            product_name = text(Build.PRODUCT, d.product_name),
            board = text(Build.BOARD, d.board),
            hardware = text(Build.HARDWARE, d.hardware),
            platform = text(buildProps?.get("ro.board.platform"), d.platform),
            build_fingerprint = text(Build.FINGERPRINT, d.build_fingerprint),
            build_id = text(Build.ID, d.build_id),
            security_patch = text(Build.VERSION.SECURITY_PATCH, d.security_patch),
            android_version = text(Build.VERSION.RELEASE, d.android_version),
            sdk_int = Build.VERSION.SDK_INT,
            soc_model = text(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else null, d.soc_model),
            cpu_abi = text(Build.SUPPORTED_ABIS.firstOrNull(), d.cpu_abi),
            cpu_cores = (cppDeepMap["cores_online"] as? Number)?.toInt() ?: d.cpu_cores,
            ram_gb = (javaDeepMap["ram_total_bytes"] as? Number)?.let { it.toDouble() / (1L shl 30) } ?: d.ram_gb,
            screen_resolution = if (width != null && height != null) "${width}x$height" else d.screen_resolution,
            screen_dpi = (javaDeepMap["density_dpi"] as? Number)?.toInt() ?: d.screen_dpi,
            gl_renderer = text(javaDeepMap["gl_renderer"], d.gl_renderer),
            gl_vendor = text(javaDeepMap["gl_vendor"], d.gl_vendor),
            is_rooted = "RISK_ROOT" in risks,
            selinux_enforced = cppDeepMap["selinux_enforce"]?.let { it.toString().trim() == "1" } ?: d.selinux_enforced
        )
    }

    /** Questions grouped by block (else category), each key with both layers' values. */
    internal fun buildBlocks(
        questions: List<Question>,
        javaMap: Map<String, LayerEntry>,
        nativeMap: Map<String, LayerEntry>,
        diff: List<DiffEntry>
    ): Map<String, BlockResult> {
        val diffByKey = diff.associateBy { it.key }
        // Questions are grouped by block, falling back to category. Questions that share a block
        // name are merged into one group even when their categories differ.
        return questions.groupBy { it.block ?: it.category }.mapValues { (name, qs) ->
            val entries = qs.associate { q ->
                val j = javaMap[q.key]
                val n = nativeMap[q.key]
                q.key to BlockEntry(
                    key = q.key,
                    category = q.category,
                    java_value = j?.value,
                    native_value = n?.value,
                    match = diffByKey[q.key]?.match ?: MatchResult.BOTH_UNAVAILABLE.name,
                    status = "${j?.status ?: "N/A"}/${n?.status ?: "N/A"}",
                    description = q.description
                )
            }
            // A key counts once if either layer has the status. The ok figure is therefore the
            // number of keys with at least one OK layer.
            fun keysWith(status: String) = qs.map { it.key }
                .filter { javaMap[it]?.status == status || nativeMap[it]?.status == status }
            val matches = entries.values.groupingBy { it.match }.eachCount()
            BlockResult(
                name = name,
                priority = qs.minOf { it.priority },
                description = "${qs.size} questions",
                summary = BlockSummary(
                    total = qs.size,
                    ok = keysWith("OK").size,
                    match_count = matches[MatchResult.MATCH.name] ?: 0,
                    mismatch_count = matches[MatchResult.MISMATCH.name] ?: 0
                ),
                diagnostics = BlockDiagnostics(
                    mismatch_keys = entries.values.filter { it.match == MatchResult.MISMATCH.name }.map { it.key },
                    error_keys = keysWith("ERROR"),
                    permission_denied_keys = keysWith("PERMISSION_DENIED")
                ),
                entries = entries
            )
        }
    }

    /**
     * Only priorities 1 to 3 get named levels; 0, negative and larger values all map to LOW.
     */
    internal fun threatLevel(priority: Int): String = when (priority) {
        1 -> "CRITICAL"
        2 -> "HIGH"
        3 -> "MEDIUM"
        else -> "LOW"
    }

    /** Mismatches, issues per layer, red flags from the risk assessment, health score and verdict. */
    internal fun buildDiagnostics(
        questions: List<Question>,
        javaMap: Map<String, LayerEntry>,
        nativeMap: Map<String, LayerEntry>,
        diff: List<DiffEntry>,
        risks: List<String>,
        riskBitmap: Any?
    ): DiagnosticsReport {
        val byKey = questions.associateBy { it.key }
        val mismatches = diff.filter { it.match == MatchResult.MISMATCH.name }.map { d ->
            val q = byKey[d.key]
            // A mismatched key that has no question in the bank takes the default Question
            // priority.
            val priority = q?.priority ?: Question().priority
            MismatchItem(
                key = d.key,
                category = d.category,
                block = q?.block ?: d.category,
                priority = priority,
                java_value = d.java_value,
                native_value = d.native_value,
                threat_level = threatLevel(priority),
                note = d.mismatch_note
            )
        }
        // Entries from both layers are pooled with a layer tag, so the health score counts each
        // key up to twice.
        val all = javaMap.values.map { "JAVA" to it } + nativeMap.values.map { "NATIVE" to it }
        fun issues(status: String) = all.filter { it.second.status == status }
            .map { (layer, e) -> IssueItem(e.key, layer, e.source, e.status, e.notes) }
        val denied = issues("PERMISSION_DENIED")
        val errors = issues("ERROR")
        val unavailable = issues("UNAVAILABLE")
        val notImplemented = issues("NOT_IMPLEMENTED")
        // Every risk becomes its own flag, and every flag carries the same raw bitmap value.
        val flags = risks.map { risk ->
            SecurityFlag(
                trap_name = risk,
                severity = when (risk) {
                    "RISK_ROOT", "RISK_HOOK", "RISK_EMULATOR" -> "CRITICAL"
                    "RISK_DEBUG", "RISK_USB_ADB", "RISK_WIFI_ADB" -> "HIGH"
                    else -> "MEDIUM"
                },
                description = "$risk reported by the risk assessment step (sps_assess_risk_types)",
                value_detected = riskBitmap,
                safe_expected = "not detected"
            )
        }
        // For example, 120 OK entries out of 160 gives 75.0. An empty pool gives 0 instead of
        // dividing by zero.
        val okCount = all.count { it.second.status == "OK" }
        return DiagnosticsReport(
            health_score_pct = if (all.isEmpty()) 0.0 else 100.0 * okCount / all.size,
            verdict = when {
                flags.isNotEmpty() -> "COMPROMISED"
                mismatches.isNotEmpty() -> "INCONSISTENT"
                else -> "CONSISTENT"
            },
            summary = DiagnosticsSummary(
                total_issues = mismatches.size + flags.size + denied.size + errors.size + unavailable.size +
                    notImplemented.size,
                mismatches_count = mismatches.size,
                security_flags_count = flags.size,
                permission_denied_count = denied.size,
                execution_errors_count = errors.size,
                unavailable_count = unavailable.size,
                not_implemented_count = notImplemented.size
            ),
            security_red_flags = flags,
            mismatches = mismatches,
            permission_denied = denied,
            execution_errors = errors,
            unavailable_nodes = unavailable,
            not_implemented = notImplemented
        )
    }

    private fun layerStats(entries: List<LayerEntry>): LayerStats {
        // Statuses outside these six, such as NATIVE_ONLY, count only toward total_items.
        val counts = entries.groupingBy { it.status }.eachCount()
        return LayerStats(
            total_items = entries.size,
            ok_count = counts["OK"] ?: 0,
            permission_denied_count = counts["PERMISSION_DENIED"] ?: 0,
            unsupported_count = counts["UNSUPPORTED"] ?: 0,
            unavailable_count = counts["UNAVAILABLE"] ?: 0,
            error_count = counts["ERROR"] ?: 0,
            not_implemented_count = counts["NOT_IMPLEMENTED"] ?: 0
        )
    }

    /** One entry per key of either layer, compared only where a layer answered OK. */
    internal fun buildDiff(javaMap: Map<String, LayerEntry>, nativeMap: Map<String, LayerEntry>): List<DiffEntry> =
        (javaMap.keys + nativeMap.keys).map { key ->
            val j = javaMap[key]
            val n = nativeMap[key]
            val jOk = j?.status == "OK"
            val nOk = n?.status == "OK"
            val jValue = j?.value
            val nValue = n?.value
            val match = when {
                // Values are compared by their trimmed string forms. A Java 8 and a native "8 "
                // match, but 8 and 8.0 do not.
                jOk && nOk && jValue.toString().trim() == nValue.toString().trim() -> MatchResult.MATCH
                jOk && nOk -> MatchResult.MISMATCH
                jOk -> MatchResult.JAVA_ONLY
                nOk -> MatchResult.NATIVE_ONLY
                else -> MatchResult.BOTH_UNAVAILABLE
            }
            // The category comes from the Java entry, then the native one, else an empty string.
            DiffEntry(
                key = key,
                category = j?.category ?: n?.category ?: "",
                java_value = jValue,
                native_value = nValue,
                match = match.name,
                mismatch_note = if (match == MatchResult.MISMATCH) "Java='$jValue' vs Native='$nValue'" else ""
            )
        }

    private fun writeReport(result: CollectionResult): File {
        // Falls back to the internal files directory when external storage gives no directory.
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        dir.mkdirs()
        // The file name is device_profile_ followed by local time as yyyyMMdd_HHmmss.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, "device_profile_$stamp.json")
        file.writeText(gson.toJson(result))
        return file
    }
}
