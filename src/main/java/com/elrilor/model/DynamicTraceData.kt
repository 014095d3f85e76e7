/*
 * Bundles sensor, clock, battery and memory time series captured over duration_ms, plus touch
 * kinematics held as an untyped string-keyed map.
 */
package com.elrilor.model

/**
 * Only the first six fields are required; every later series defaults to empty, so an instance can
 * be built from the required series alone, and light readings reuse the BarometerSample type.
 */
data class DynamicTraceData(
    val duration_ms: Long,
    val accelerometer_samples: List<SensorSample>,
    val gyroscope_samples: List<SensorSample>,
    val clock_drift_series: List<ClockSample>,
    val battery_series: List<BatterySample>,
    val memory_jitter_series: List<MemorySample>,
    val barometer_pressure_samples: List<BarometerSample> = emptyList(),
    val gravity_samples: List<SensorSample> = emptyList(),
    val linear_accel_samples: List<SensorSample> = emptyList(),
    val rotation_vector_samples: List<RotationSample> = emptyList(),
    val magnetic_field_samples: List<SensorSample> = emptyList(),
    val uncalibrated_accel_samples: List<SensorSample> = emptyList(),
    val uncalibrated_gyro_samples: List<SensorSample> = emptyList(),
    val uncalibrated_mag_samples: List<SensorSample> = emptyList(),
    val light_samples: List<BarometerSample> = emptyList(),
    /** Touch gesture kinematics */
    val touch_kinematics: Map<String, Any> = emptyMap(),
)
