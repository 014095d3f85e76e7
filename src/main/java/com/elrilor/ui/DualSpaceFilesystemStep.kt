/*
 * This step copies the filesystem matrix from an already computed dual result into cppDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.DualSpaceCollector

internal class DualSpaceFilesystemStep(
    private val dual: DualSpaceCollector.DualResult,
    private val cppDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        // An empty matrix writes nothing, so any earlier value under the key stays.
        if (dual.rawFsMatrix.isNotEmpty()) {
            cppDeepMap["exhaustive_filesystem_matrix"] = dual.rawFsMatrix
        }
    }
}
