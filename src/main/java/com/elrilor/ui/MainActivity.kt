/*
 * Wires the main layout to the view model and the shared touch pad collector. Start asks the view
 * model to begin a run, and Clear resets the collector. Every touch on the pad is recorded in
 * TouchKinematicsPadCollector and the stats text is redrawn. A coroutine on MainScope collects the
 * view model's state and copies it into the progress bar, step label, summary and status views.
 * Cancelling that scope in onDestroy ends the collection.
 */
package com.elrilor.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.elrilor.R
import com.elrilor.collector.TouchKinematicsPadCollector
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The main screen: touches on the pad feed TouchKinematicsPadCollector and Clear resets it; Start
 * runs a collection; the progress bar, its label, the summary and the status text follow
 * MainViewModel.state on the main thread.
 */
class MainActivity : Activity() {

    private val uiScope = MainScope()
    lateinit var viewModel: MainViewModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The application context is passed so the view model does not hold this activity. A
        // recreated activity builds a new view model whose state starts idle.
        viewModel = MainViewModel(applicationContext)

        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        val progressLabel = findViewById<TextView>(R.id.progress_label)!!
        val summaryText = findViewById<TextView>(R.id.summary_text)!!
        val statusText = findViewById<TextView>(R.id.status_text)!!
        findViewById<Button>(R.id.btn_start)!!.setOnClickListener { viewModel.startCollection() }

        val touchStats = findViewById<TextView>(R.id.touch_stats)!!
        findViewById<View>(R.id.touch_pad)!!.setOnTouchListener { _, event ->
            TouchKinematicsPadCollector.recordMotionEvent(event)
            showTouchStats(touchStats)
            // Returning true consumes the event, so the pad keeps receiving the move and up events
            // of the same gesture.
            true
        }
        findViewById<Button>(R.id.btn_clear)!!.setOnClickListener {
            TouchKinematicsPadCollector.reset()
            showTouchStats(touchStats)
        }
        // Fills the stats text once at startup, before any touch or Clear.
        showTouchStats(touchStats)

        uiScope.launch {
            viewModel.state.collect { s ->
                progressBar.progress = s.progress
                // An empty step, as in the initial state, shows the idle string instead.
                progressLabel.text = s.currentStep.ifEmpty { getString(R.string.idle) }
                summaryText.text = s.summaryText
                // An error, when present, replaces the upload status in the same view.
                statusText.text = s.error ?: s.uploadStatus
            }
        }
    }

    private fun showTouchStats(view: TextView) {
        val pad = TouchKinematicsPadCollector
        view.text = getString(
            R.string.touch_stats, pad.getPointsCount(), pad.getGesturesCount(), pad.getLatestPressure(),
            pad.getMaxPressure(), pad.getLatestSize()
        )
    }

    override fun onDestroy() {
        // The collecting coroutine is cancelled before the activity is torn down, so it stops
        // writing to views of a destroyed activity.
        uiScope.cancel()
        super.onDestroy()
    }
}
