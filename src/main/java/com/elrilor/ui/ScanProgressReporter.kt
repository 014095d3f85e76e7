package com.elrilor.ui

import kotlin.jvm.internal.Ref

/**
 * lastUpdateMs is a shared holder, so the 50 ms throttle covers every call made through it.
 */
internal class ScanProgressReporter(
    private val lastUpdateMs: Ref.LongRef,
    private val viewModel: MainViewModel
) : (Int, Int, String) -> Unit {
    override fun invoke(current: Int, total: Int, key: String) {
        val now = System.currentTimeMillis()
        // Throttle state updates to one per 50 ms, but always report the last item
        if (now - lastUpdateMs.element > 50L || current == total) {
            lastUpdateMs.element = now
            // This phase covers the first 80% of the overall progress
            val pct = ((current.toDouble() / total) * 80).toInt().coerceIn(1, 80)
            viewModel._state.value = viewModel._state.value.copy(
                currentStep = "[1/4] Đang quét: $key ($current/$total)",
                progress = pct,
                totalSteps = 100
            )
        }
    }
}
