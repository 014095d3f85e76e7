package com.elrilor.model

/**
 * Device hardware and identity metadata.
 */
data class DeviceSummary(
    val brand: String = "unknown",
    val model: String = "unknown",
    val manufacturer: String = "unknown",
    val device: String = "unknown",
    val product_name: String = "unknown",
    val board: String = "unknown",
    val hardware: String = "unknown",
    val platform: String = "unknown",
    val build_fingerprint: String = "",
    val build_id: String = "",
    val security_patch: String = "",
    val android_version: String = "",
    val sdk_int: Int = 0,
    val soc_model: String = "unknown",
    val cpu_abi: String = "arm64-v8a",
    val cpu_cores: Int = 8,
    val ram_gb: Double = 0.0,
    val screen_resolution: String = "1080x2400",
    val screen_dpi: Int = 420,
    val gl_renderer: String = "",
    val gl_vendor: String = "",
    val is_rooted: Boolean = false,
    val selinux_enforced: Boolean = true
)
