/*
 * Holds a session controller for PlaybackService for as long as a MediaBrowserCompat connection
 * lasts. connect starts the connection, the callback sets or clears mediaController, and
 * withController runs work only while a controller is set.
 */
package kj

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import jp.co.quabevan.audioplayer.PlaybackService

/**
 * Connects to PlaybackService through a MediaBrowserCompat and holds a controller for its session
 * while connected.
 */
class PlaybackServiceConnector(private val context: Context) {
    /**
     * Assigned in connect before mediaBrowser.connect() is called, so the callback can read its
     * session token.
     */
    private lateinit var mediaBrowser: MediaBrowserCompat
    private var mediaController: MediaControllerCompat? = null

    fun connect() {
        mediaBrowser = MediaBrowserCompat(
            context,
            ComponentName(context, PlaybackService::class.java),
            object : MediaBrowserCompat.ConnectionCallback() {
                override fun onConnected() {
                    mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken)
                }

                override fun onConnectionSuspended() {
                    // After a suspension, withController returns false until the next onConnected.
                    mediaController = null
                }
            },
            null
        )
        mediaBrowser.connect()
    }

    /**
     * Runs the block and returns true, or returns false when there is no controller yet.
     */
    fun withController(block: (MediaControllerCompat) -> Unit): Boolean {
        val controller = mediaController ?: return false
        block(controller)
        return true
    }
}
