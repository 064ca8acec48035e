/*
 * Holds an immutable snapshot of engine status: decibel levels, top scored labels, window counters
 * and the last window action.
 */
package cytenex.app.engine

import cytenex.core.WindowAction

/**
 * Defaults describe a stopped engine with both dB levels at -120 and every counter at zero.
 */
data class LiveState(
    val running: Boolean = false,
    val rmsDb: Float = -120f,
    val floorDb: Float = -120f,
    val top: List<Pair<String, Float>> = emptyList(),
    val windowFrames: Int = 0,
    val lastAction: WindowAction? = null,
    val lastTopType: String? = null,
    val windowsSaved: Int = 0,
    val windowsTriaged: Int = 0,
    val windowsDiscarded: Int = 0,
)
