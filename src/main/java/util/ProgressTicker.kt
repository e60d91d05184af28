/*
 * Uses a self-reposting Runnable on a main-looper Handler. start posts it once, each run reports
 * progress and reposts itself after intervalMs, and stop removes it. running makes start do
 * nothing when already started and restart do nothing when stopped.
 */
package util

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.Player

/**
 * Reports the player's position and duration on the main looper, once at start and then every
 * interval, until stopped.
 */
class ProgressTicker(
    private val player: Player,
    private var intervalMs: Long,
    private val onTick: (currentTime: Long, duration: Long) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private val tick = object : Runnable {
        override fun run() {
            onTick(player.currentPosition, player.duration)
            // The tick is reposted every time; only the removeCallbacks in stop ends the chain.
            handler.postDelayed(this, intervalMs)
        }
    }

    fun start() {
        if (!running) {
            running = true
            handler.post(tick)
        }
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    /**
     * For example, while running at 1000 ms, setInterval(100) reports at once and then every 100
     * ms; when stopped, only the stored interval changes.
     */
    fun setInterval(intervalMs: Long) {
        this.intervalMs = intervalMs
        restart()
    }

    /**
     * The position jumped, so it is reported at once and the interval counts from there.
     */
    fun onAutoTransition() {
        restart()
    }

    private fun restart() {
        if (running) {
            handler.removeCallbacks(tick)
            handler.post(tick)
        }
    }
}
