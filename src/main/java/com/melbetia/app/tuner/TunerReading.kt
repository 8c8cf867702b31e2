package com.melbetia.app.tuner

/**
 * Live tuning readout: `cents` is positive when sharp; `frequency` is the
 * smoothed estimate in Hz.
 */
data class TunerReading(val note: String, val cents: Double, val frequency: Double)
