package com.elrilor.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.elrilor.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The main screen: Start runs a collection; the progress bar, its label, the summary and the
 * status text follow MainViewModel.state on the main thread.
 */
class MainActivity : Activity() {

    private val uiScope = MainScope()
    lateinit var viewModel: MainViewModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = MainViewModel(applicationContext)

        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        val progressLabel = findViewById<TextView>(R.id.progress_label)!!
        val summaryText = findViewById<TextView>(R.id.summary_text)!!
        val statusText = findViewById<TextView>(R.id.status_text)!!
        findViewById<Button>(R.id.btn_start)!!.setOnClickListener { viewModel.startCollection() }

        uiScope.launch {
            viewModel.state.collect { s ->
                progressBar.progress = s.progress
                progressLabel.text = s.currentStep.ifEmpty { getString(R.string.idle) }
                summaryText.text = s.summaryText
                statusText.text = s.error ?: s.uploadStatus
            }
        }
    }

    override fun onDestroy() {
        uiScope.cancel()
        super.onDestroy()
    }
}
