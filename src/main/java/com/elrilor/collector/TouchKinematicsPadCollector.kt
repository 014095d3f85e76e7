/*
 * Turns a stream of Android touch events into per-event samples and finished gestures, then
 * summarises them into a nested map for export. Each call to recordMotionEvent adds one TouchPoint
 * to a session log and to the open gesture, and feeds a shared VelocityTracker. On ACTION_UP or
 * ACTION_CANCEL the open gesture is closed: it is classified, stored as a GestureTrajectory, and
 * the tracker is released. The log and gesture lists grow until reset is called.
 * exportKinematicsData reads copies of them, so it can run while recording continues.
 */
package com.elrilor.collector

import android.view.MotionEvent
import android.view.VelocityTracker
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Pad Touch Kinematics Collector
 *
 * Records pressure, contact patch size (ellipse major/minor axes),
 * coordinates, event actions, and batched history of touch events,
 * and groups them into gestures for export.
 */
object TouchKinematicsPadCollector {

    /**
     * One recorded event, read from the event's default pointer, so other fingers in a multi-touch
     * event are not sampled; when built by recordMotionEvent, historical_count equals the size of
     * historical_points.
     */
    data class TouchPoint(
        val timestamp_ms: Long,
        val action: String,        // ACTION_DOWN, ACTION_MOVE, ACTION_UP, ACTION_CANCEL, ACTION_OTHER
        val x: Float,
        val y: Float,
        val raw_x: Float,
        val raw_y: Float,
        val pressure: Float,
        val size: Float,
        val touch_major: Float,
        val touch_minor: Float,
        val tool_major: Float,
        val tool_minor: Float,
        val orientation: Float,
        val historical_count: Int,
        val historical_points: List<HistoricalPoint> = emptyList()
    )

    /**
     * A batched sample that Android grouped into the same event, keeping only position, pressure,
     * size and touch_major.
     */
    data class HistoricalPoint(
        val timestamp_ms: Long,
        val x: Float,
        val y: Float,
        val pressure: Float,
        val size: Float,
        val touch_major: Float
    )

    /**
     * A closed gesture; velocity_x and velocity_y are in pixels per second because the tracker is
     * computed with units of 1000.
     */
    data class GestureTrajectory(
        val gesture_id: Int,
        val duration_ms: Long,
        val gesture_type: String,
        val points_count: Int,
        val start_pressure: Float,
        val max_pressure: Float,
        val end_pressure: Float,
        val velocity_x: Float,
        val velocity_y: Float,
        val points: List<TouchPoint>
    )

    /**
     * Session-wide log of every recorded event, cleared only by reset.
     */
    private val allTouchPoints = java.util.Collections.synchronizedList(mutableListOf<TouchPoint>())
    private val allGestures = java.util.Collections.synchronizedList(mutableListOf<GestureTrajectory>())
    
    // Tracking state for building gestures
    private val currentGesturePoints = java.util.Collections.synchronizedList(mutableListOf<TouchPoint>())
    /**
     * Last gesture id handed out; ids start at 1 after reset.
     */
    private var gestureCounter = 0
    /**
     * Obtained lazily on the first event of a gesture and recycled when the gesture closes, so its
     * velocity covers only that gesture.
     */
    private var velocityTracker: VelocityTracker? = null

    /**
     * Clears all recorded data and restarts gesture ids.
     */
    fun reset() {
        allTouchPoints.clear()
        allGestures.clear()
        currentGesturePoints.clear()
        gestureCounter = 0
        // Return the tracker to Android's pool before dropping the reference.
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /**
     * Records a touch event and closes the current gesture on ACTION_UP or ACTION_CANCEL.
     */
    fun recordMotionEvent(event: MotionEvent) {
        // A gesture opens with whatever event arrives first after a close or reset, not only
        // ACTION_DOWN.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(event)

        // Pointer down and up events of extra fingers map to ACTION_OTHER and stay in the open
        // gesture without closing it.
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> "ACTION_DOWN"
            MotionEvent.ACTION_MOVE -> "ACTION_MOVE"
            MotionEvent.ACTION_UP -> "ACTION_UP"
            MotionEvent.ACTION_CANCEL -> "ACTION_CANCEL"
            else -> "ACTION_OTHER"
        }

        // Record batched historical points
        val historyCount = event.historySize
        val historicalList = mutableListOf<HistoricalPoint>()
        // Historical samples are read in index order, oldest first, and all come before the
        // event's own current sample.
        for (h in 0 until historyCount) {
            historicalList.add(
                HistoricalPoint(
                    timestamp_ms = event.getHistoricalEventTime(h),
                    x = event.getHistoricalX(h),
                    y = event.getHistoricalY(h),
                    pressure = event.getHistoricalPressure(h),
                    size = event.getHistoricalSize(h),
                    touch_major = event.getHistoricalTouchMajor(h)
                )
            )
        }

        val point = TouchPoint(
            timestamp_ms = event.eventTime,
            action = action,
            x = event.x,
            y = event.y,
            raw_x = event.rawX,
            raw_y = event.rawY,
            pressure = event.pressure,
            size = event.size,
            touch_major = event.touchMajor,
            touch_minor = event.touchMinor,
            tool_major = event.toolMajor,
            tool_minor = event.toolMinor,
            orientation = event.orientation,
            historical_count = historyCount,
            historical_points = historicalList
        )

        allTouchPoints.add(point)
        // The same point goes into both the session log and the open gesture.
        currentGesturePoints.add(point)

        // Detect finger lift / gesture completion
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            velocityTracker?.computeCurrentVelocity(1000)
            val vx = velocityTracker?.xVelocity ?: 0f
            val vy = velocityTracker?.yVelocity ?: 0f

            // A copy is taken because currentGesturePoints is cleared below, and the stored
            // gesture must keep its points.
            val pointsSnapshot = ArrayList(currentGesturePoints)
            if (pointsSnapshot.isNotEmpty()) {
                gestureCounter++
                val startPressure = pointsSnapshot.first().pressure
                val endPressure = pointsSnapshot.last().pressure
                val maxPressure = pointsSnapshot.maxOf { it.pressure }
                // Time from the gesture's first event to its closing event.
                val duration = pointsSnapshot.last().timestamp_ms - pointsSnapshot.first().timestamp_ms
                val dx = abs(pointsSnapshot.last().x - pointsSnapshot.first().x)
                val dy = abs(pointsSnapshot.last().y - pointsSnapshot.first().y)
                // Straight-line displacement from the first point to the last, not path length: dx
                // 3 and dy 4 give 5.
                val distance = sqrt(dx.toDouble().pow(2.0) + dy.toDouble().pow(2.0)).toFloat()

                // Infer gesture type
                val gestureType = when {
                    // Small displacement is checked first, so a short movement is never a FLING.
                    // Distance 5 over 120 ms gives TAP, and over 450 ms gives LONG_PRESS.
                    distance < 20f -> {
                        if (duration < 300) "TAP" else "LONG_PRESS"
                    }
                    // Speed is the magnitude of the velocity vector. vx 1200 and vy 900 give
                    // exactly 1500, which is not greater, so that gesture becomes a SWIPE.
                    sqrt(vx.toDouble().pow(2.0) + vy.toDouble().pow(2.0)) > 1500.0 -> "FLING"
                    else -> "SWIPE"
                }

                allGestures.add(
                    GestureTrajectory(
                        gesture_id = gestureCounter,
                        duration_ms = duration,
                        gesture_type = gestureType,
                        points_count = pointsSnapshot.size,
                        start_pressure = startPressure,
                        max_pressure = maxPressure,
                        end_pressure = endPressure,
                        velocity_x = vx,
                        velocity_y = vy,
                        points = pointsSnapshot
                    )
                )
            }

            // Reset the open gesture and tracker so the next event starts a new gesture.
            currentGesturePoints.clear()
            velocityTracker?.recycle()
            velocityTracker = null
        }
    }

    fun getPointsCount() = allTouchPoints.size
    fun getGesturesCount() = allGestures.size

    /**
     * Pressure of the most recent event, or 0 when nothing has been recorded.
     */
    fun getLatestPressure(): Float = allTouchPoints.lastOrNull()?.pressure ?: 0f
    /**
     * Iterating a synchronized list needs its own lock, so the scan holds it; with no events the
     * result is 0.
     */
    fun getMaxPressure(): Float = synchronized(allTouchPoints) { allTouchPoints.maxOfOrNull { it.pressure } } ?: 0f
    fun getLatestSize(): Float = allTouchPoints.lastOrNull()?.size ?: 0f

    fun exportKinematicsData(): Map<String, Any> {
        // Copies give stable lists for the statistics even if events are recorded meanwhile.
        val points = ArrayList(allTouchPoints)
        val gestures = ArrayList(allGestures)

        // With no events the map has only two keys, and no statistics are computed.
        if (points.isEmpty()) {
            return mapOf(
                "has_user_touch_data" to false,
                "notes" to "No real-time user touch events recorded during calibration."
            )
        }

        // Compute touch pressure and size stats across session
        val pressures = points.map { it.pressure }
        val sizes = points.map { it.size }
        val touchMajors = points.map { it.touch_major }
        val touchMinors = points.map { it.touch_minor }

        val avgPressure = pressures.average().toFloat()
        // Population standard deviation, dividing by the count. Pressures 0.4 and 0.6 give average
        // 0.5 and deviation 0.1.
        val stdPressure = sqrt(pressures.map { (it - avgPressure).toDouble().pow(2.0) }.average()).toFloat()

        val avgSize = sizes.average().toFloat()
        val stdSize = sqrt(sizes.map { (it - avgSize).toDouble().pow(2.0) }.average()).toFloat()

        // Touch sampling frequency (intervals between sequential events)
        val intervals = mutableListOf<Long>()
        for (i in 1 until points.size) {
            val diff = points[i].timestamp_ms - points[i - 1].timestamp_ms
            // Gaps outside 1 to 100 ms are dropped, such as equal timestamps or pauses between
            // gestures. Events at 0, 16, 33 and 500 ms keep 16 and 17, so the average is 16.5 ms
            // and 1000 / 16.5 truncates to 60 Hz.
            if (diff in 1..100) intervals.add(diff)
        }
        // With no usable interval the average falls back to 16.66 ms, which gives 60 Hz.
        val avgIntervalMs = if (intervals.isNotEmpty()) intervals.average() else 16.66
        val estimatedHz = if (avgIntervalMs > 0) (1000.0 / avgIntervalMs).toInt() else 60

        // Aspect ratio is mean minor over mean major: 8 over 10 gives 0.8, and it is 1.0 when the
        // mean major is not positive. Only the first 50 gestures are exported, with up to 150
        // points each, and historical samples and the remaining point fields are left out.
        return mapOf(
            "has_user_touch_data" to true,
            "total_touch_events" to points.size,
            "total_gestures" to gestures.size,
            "estimated_touch_sampling_hz" to estimatedHz,
            "average_event_interval_ms" to avgIntervalMs,
            "pressure_statistics" to mapOf(
                "min" to (pressures.minOrNull() ?: 0f),
                "max" to (pressures.maxOrNull() ?: 0f),
                "avg" to avgPressure,
                "std_deviation" to stdPressure
            ),
            "size_statistics" to mapOf(
                "min" to (sizes.minOrNull() ?: 0f),
                "max" to (sizes.maxOrNull() ?: 0f),
                "avg" to avgSize,
                "std_deviation" to stdSize
            ),
            "touch_ellipse_statistics" to mapOf(
                "mean_touch_major" to touchMajors.average(),
                "mean_touch_minor" to touchMinors.average(),
                "aspect_ratio" to if (touchMajors.average() > 0) (touchMinors.average() / touchMajors.average()) else 1.0
            ),
            "sample_gestures" to gestures.take(50).map { g ->
                mapOf(
                    "gesture_id" to g.gesture_id,
                    "gesture_type" to g.gesture_type,
                    "duration_ms" to g.duration_ms,
                    "points_count" to g.points_count,
                    "start_pressure" to g.start_pressure,
                    "max_pressure" to g.max_pressure,
                    "end_pressure" to g.end_pressure,
                    "velocity_x" to g.velocity_x,
                    "velocity_y" to g.velocity_y,
                    "points_sample" to g.points.take(150).map { p ->
                        mapOf(
                            "t" to p.timestamp_ms,
                            "a" to p.action,
                            "x" to p.x,
                            "y" to p.y,
                            "p" to p.pressure,
                            "s" to p.size,
                            "tm" to p.touch_major
                        )
                    }
                )
            }
        )
    }
}
