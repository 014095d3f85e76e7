/*
 * Measures display frame pacing by chaining Choreographer frame callbacks on the main looper and
 * recording each frame timestamp, then derives interval statistics from them. The calling thread
 * waits on a latch that each frame counts down, for at most 1500 ms. If collect runs on the main
 * thread, the posted setup cannot run until that wait ends, and the result then reports a timeout.
 * The timestamp list is shared between the callback and the waiting thread, so every access locks
 * it.
 */
package com.elrilor.collector

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

/**
 * DisplayVsyncAndChoreographerCollector — measures Vsync intervals, refresh rate,
 * vsync jitter (stddev), and dropped frames count using the Choreographer API.
 */
class DisplayVsyncAndChoreographerCollector {

    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        
        // 45 frames give 44 intervals, which at 60 Hz is about 733 ms and fits within the 1500 ms
        // wait.
        val frameCountGoal = 45 // Capture 45 frames (approx 750ms at 60hz)
        val timestamps = mutableListOf<Long>()
        val latch = CountDownLatch(frameCountGoal)

        val handler = Handler(Looper.getMainLooper())
        // Choreographer.getInstance needs a looper thread, so the setup is posted to the main
        // looper.
        handler.post {
            try {
                val choreographer = Choreographer.getInstance()
                val callback = object : Choreographer.FrameCallback {
                    override fun doFrame(frameTimeNanos: Long) {
                        synchronized(timestamps) {
                            timestamps.add(frameTimeNanos)
                        }
                        latch.countDown()
                        // Re-posting stops once the latch reaches zero, which ends the callback
                        // chain at the frame goal.
                        if (latch.count > 0) {
                            choreographer.postFrameCallback(this)
                        }
                    }
                }
                choreographer.postFrameCallback(callback)
            } catch (e: Throwable) {
                // Fallback if posting fails
                while (latch.count > 0) latch.countDown()
            }
        }

        try {
            // The await result is ignored, so on timeout the code goes on with whatever frames
            // arrived.
            latch.await(1500, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Interrupted, use what was collected
        }

        synchronized(timestamps) {
            val count = timestamps.size
            result["sample_count"] = count
            
            // Fewer than 5 frames, that is fewer than 4 intervals, counts as no measurement.
            if (count >= 5) {
                val intervals = mutableListOf<Long>()
                // Consecutive differences are taken, so n timestamps give n-1 intervals.
                for (i in 1 until count) {
                    intervals.add(timestamps[i] - timestamps[i - 1])
                }

                val meanIntervalNanos = intervals.average()
                val minIntervalNanos = intervals.minOrNull() ?: 0L
                val maxIntervalNanos = intervals.maxOrNull() ?: 0L
                
                // Calculate standard deviation (Jitter) in microseconds
                val variance = intervals.map { Math.pow(it - meanIntervalNanos, 2.0) }.average()
                // The variance is divided by the interval count; for intervals of 16.6 and 16.8
                // ms, the mean is 16.7 ms and the stddev is 0.1 ms, reported as 100 µs.
                val jitterStdDevMicros = sqrt(variance) / 1000.0

                // FPS
                val fps = if (meanIntervalNanos > 0) 1_000_000_000.0 / meanIntervalNanos else 0.0
                
                // Dropped frames count (gaps > 1.5 * mean interval)
                val droppedFramesCount = intervals.count { it > (meanIntervalNanos * 1.5) }

                // The statistics are stored as strings formatted in the default locale; only the
                // dropped count and the flag stay non-string.
                result["measured_fps"] = "%.3f".format(fps)
                result["mean_interval_ms"] = "%.4f".format(meanIntervalNanos / 1_000_000.0)
                result["min_interval_ms"] = "%.4f".format(minIntervalNanos / 1_000_000.0)
                result["max_interval_ms"] = "%.4f".format(maxIntervalNanos / 1_000_000.0)
                result["vsync_jitter_stddev_us"] = "%.2f".format(jitterStdDevMicros)
                result["dropped_frames_count"] = droppedFramesCount
                
                // Physical properties evidence
                result["is_physical_vsync_pacing"] = jitterStdDevMicros >= 10.0 && jitterStdDevMicros <= 2500.0
                
                // Raw intervals array to evidence the data
                result["interval_samples_ms"] = intervals.take(10).map { "%.3f".format(it / 1_000_000.0) }
            } else {
                // Only sample_count comes with this status.
                result["status"] = "CHOREOGRAPHER_TIMEOUT_OR_UNAVAILABLE"
            }
        }

        return result
    }
}
