/*
 * Drives a real MainActivity under Robolectric. It sends three touch events to the pad and checks
 * the on-screen stats, then presses start and finds the same touches in two report sections.
 * Finally it presses clear and checks that both the view and the collector are empty.
 * TouchKinematicsPadCollector is reached through its class rather than an instance, so its data
 * outlives a single activity and is reset first.
 */
package com.elrilor.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.elrilor.R
import com.elrilor.collector.TouchKinematicsPadCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchPadTest {
    @Test
    fun touchesOnThePadShowOnScreenAndInTheReportAndClearEmptiesThem() {
        // Clears touch data that an earlier test may have left behind.
        TouchKinematicsPadCollector.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pad = activity.findViewById<View>(R.id.touch_pad)!!
        val stats = activity.findViewById<TextView>(R.id.touch_stats)!!
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // Events are spaced 16 ms apart; x steps from 10 to 12, y stays 20, pressure rises
            // 0.25, 0.5, 0.75, and size is 0.1.
            val e = MotionEvent.obtain(t, t + 16L * i, action, 10f + i, 20f, 0.25f * (i + 1), 0.1f, 0, 1f, 1f, 0, 0)
            pad.dispatchTouchEvent(e)
            e.recycle()
        }
        // The expected text comes from the same format resource, so only the values are compared:
        // three events forming one down-to-up gesture.
        assertEquals(activity.getString(R.string.touch_stats, 3, 1, 0.75f, 0.75f, 0.1f), stats.text.toString())

        activity.findViewById<View>(R.id.btn_start)!!.performClick()
        val report = awaitReport(activity.viewModel)
        val calibration = report.getAsJsonObject("java").getAsJsonObject("deep_ground_truth")
            .getAsJsonObject("touch_kinematics_calibration")
        assertTrue(calibration["has_user_touch_data"].asBoolean)
        assertEquals(3, calibration["total_touch_events"].asInt)
        // A down-move-up sequence that drifts 2 px is classified as a TAP.
        assertEquals("TAP", calibration.getAsJsonArray("sample_gestures")[0].asJsonObject["gesture_type"].asString)
        val trace = report.getAsJsonObject("dynamic_trace").getAsJsonObject("touch_kinematics")
        assertEquals(3, trace["total_touch_events"].asInt)

        activity.findViewById<View>(R.id.btn_clear)!!.performClick()
        // Clear resets every figure on the stats line to zero.
        assertEquals(activity.getString(R.string.touch_stats, 0, 0, 0f, 0f, 0f), stats.text.toString())
        // Clear also empties the collector's exported data, not just the view.
        assertEquals(false, TouchKinematicsPadCollector.exportKinematicsData()["has_user_touch_data"])
    }
}
