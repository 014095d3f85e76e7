/*
 * Merges the view model's full hardware mirror straight into the Java-side map, with no nested
 * key, so colliding keys are replaced.
 */
package com.elrilor.ui

// Full Hardware Mirror
internal class FullHardwareMirrorStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val fullMirror = viewModel.collectFullHardwareMirror(viewModel.context)
        javaDeepMap.putAll(fullMirror)
    }
}
