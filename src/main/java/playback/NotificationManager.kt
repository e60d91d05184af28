/*
 * Builds the playback notification with exoplayer-ui's PlayerNotificationManager, tied to the
 * media session token. The player is attached and detached from outside. While one is attached,
 * DescriptionAdapter supplies the notification's title, text and tap action by reading the
 * session's current metadata and session activity through its own controller.
 */
package playback

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import jp.co.quabevan.R

/**
 * The media notification: exoplayer-ui's PlayerNotificationManager on the session, showing the
 * session's current metadata.
 */
class NotificationManager(
    context: Context,
    sessionToken: MediaSessionCompat.Token,
    listener: PlayerNotificationManager.NotificationListener
) {
    /**
     * A separate controller on the same session, used only by DescriptionAdapter to read metadata.
     */
    private val controller = MediaControllerCompat(context, sessionToken)
    /**
     * The notification channel gets its name from the string resource, and setMediaSessionToken
     * links the notification's media style to this session.
     */
    private val playerNotificationManager =
        PlayerNotificationManager.Builder(context, NOTIFICATION_ID, CHANNEL_ID)
            .setChannelNameResourceId(R.string.playback_channel_name)
            .setMediaDescriptionAdapter(DescriptionAdapter())
            .setNotificationListener(listener)
            .build()
            .apply { setMediaSessionToken(sessionToken) }

    fun attachPlayer(player: Player) {
        playerNotificationManager.setPlayer(player)
    }

    fun detachPlayer() {
        // With a null player, the manager stops following any player.
        playerNotificationManager.setPlayer(null)
    }

    private inner class DescriptionAdapter : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): CharSequence {
            // The title cannot be null, so missing metadata shows an empty title; the text, by
            // contrast, may be null.
            return controller.metadata?.description?.title ?: ""
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            return controller.sessionActivity
        }

        override fun getCurrentContentText(player: Player): CharSequence? {
            return controller.metadata?.description?.subtitle
        }

        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            // Returning null without using callback leaves the notification with no large icon.
            return null
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "playback"
    }
}
