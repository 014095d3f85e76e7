/*
 * This step gathers the user and device security profile with the view model's context and writes
 * it to javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.UserAndDeviceSecurityProfileCollector

internal class UserDeviceSecurityStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val secProfile = UserAndDeviceSecurityProfileCollector(viewModel.context).collect()
        javaDeepMap["user_and_device_security_matrix"] = secProfile
        // Besides the nested copy, entries are merged flat and overwrite any existing keys.
        javaDeepMap.putAll(secProfile)
    }
}
