/*
 * This step needs no view model: its collector takes no constructor arguments and writes its map
 * into javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.MediaDrmSiliconSecurityCollector

internal class DrmSiliconSecurityStep(
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val drmSilicon = MediaDrmSiliconSecurityCollector().collect()
        javaDeepMap["drm_silicon_security_matrix"] = drmSilicon
        // The map is stored nested, then merged flat.
        javaDeepMap.putAll(drmSilicon)
    }
}
