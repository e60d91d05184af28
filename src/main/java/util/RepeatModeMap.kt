/*
 * Lookup from a JS repeat-mode name to its native value; any name other than none, one or all gets
 * null.
 */
package util

import android.support.v4.media.session.PlaybackStateCompat

/**
 * JavaScript repeat mode names and their native values, which ExoPlayer's Player and
 * PlaybackStateCompat share.
 */
object RepeatModeMap {
    val repeatModes: Map<String, Int> = mapOf(
        "none" to PlaybackStateCompat.REPEAT_MODE_NONE,
        "one" to PlaybackStateCompat.REPEAT_MODE_ONE,
        "all" to PlaybackStateCompat.REPEAT_MODE_ALL
    )
}
