package com.elrilor

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.elrilor.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): builds MainActivity under Robolectric, draws one stroke on the touch
 * pad as a user would, presses Start, idles the main looper until the run ends, and prints what the
 * screen shows and where the report went. Not named *Test, so the suite skips it; run it with
 * -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pad = activity.findViewById<View>(R.id.touch_pad)!!
        val t = SystemClock.uptimeMillis()
        for (i in 0..4) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val e = MotionEvent.obtain(t, t + 16L * i, action, 40f + 30f * i, 90f, 0.3f + 0.1f * i, 0.2f, 0, 1f, 1f, 0, 0)
            pad.dispatchTouchEvent(e)
            e.recycle()
        }
        activity.findViewById<View>(R.id.btn_start)!!.performClick()
        while (activity.viewModel.state.value.isCollecting) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
        for (id in listOf(R.id.touch_stats, R.id.progress_label, R.id.summary_text, R.id.status_text)) {
            println(activity.findViewById<TextView>(id)!!.text)
        }
        // Robolectric deletes the app's files when it ends: keep a copy of the report.
        val report = activity.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.startsWith("device_profile_") }
        val kept = report.copyTo(File("target/reports", report.name), overwrite = true)
        println("Report: ${report.absolutePath}\nCopy kept at: ${kept.absolutePath}")
    }
}
