package com.elrilor

import android.os.Looper
import android.widget.TextView
import com.elrilor.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): builds MainActivity under Robolectric, presses Start, idles the
 * main looper until the run ends, and prints what the screen shows and where the report went.
 * Not named *Test, so the suite skips it; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btn_start)!!.performClick()
        val deadline = System.currentTimeMillis() + 15 * 60_000L
        while (activity.viewModel.state.value.let { it.isCollecting } &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
        for (id in listOf(R.id.progress_label, R.id.summary_text, R.id.status_text)) {
            println(activity.findViewById<TextView>(id)!!.text)
        }
        // Robolectric deletes the app's files when it ends: keep a copy of the report.
        val report = activity.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.startsWith("device_profile_") }
        val kept = report.copyTo(File("target/reports", report.name), overwrite = true)
        println("Report: ${report.absolutePath}\nCopy kept at: ${kept.absolutePath}")
    }
}
