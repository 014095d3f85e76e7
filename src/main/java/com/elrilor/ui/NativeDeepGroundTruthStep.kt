package com.elrilor.ui

import com.elrilor.jni.NativeCollector

// Native deep ground truth: merges everything the native collector reports
internal class NativeDeepGroundTruthStep(
    private val cppDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val nativeBase = NativeCollector.collectDeepGroundTruth()
        // Native keys are merged flat, so any existing key with the same name is overwritten.
        cppDeepMap.putAll(nativeBase)
    }
}
