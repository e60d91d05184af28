/*
 * Runs audio playback as a media browser service, wiring a media session, a PlayerCore, a
 * becoming-noisy receiver, a player notification and an event emitter together in onCreate. Player
 * callbacks flow through PlayerEventListener into JavaScript events, while MediaCallback reacts to
 * session state by attaching or detaching the notification and noisy receiver.
 * NotificationListener then moves the service into and out of the foreground as notifications are
 * posted or cancelled. The taskRemoved, foreground and foregroundService flags are shared by these
 * inner classes and the lifecycle methods, so each flag change must stay paired with the matching
 * start or stop call.
 */
package jp.co.quabevan.audioplayer

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.facebook.react.HeadlessJsTaskManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import events.EventEmitter
import events.EventType
import playback.BecomingNoisyReceiver
import playback.NotificationManager

class PlaybackService : MediaBrowserServiceCompat() {
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var playerCore: PlayerCore
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private lateinit var notificationManager: NotificationManager
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var eventEmitter: EventEmitter
    private lateinit var headlessJsTaskManager: HeadlessJsTaskManager
    /**
     * Set when the app task is swiped away and cleared again on prepare or a new start command;
     * while set, onReset emits nothing.
     */
    private var taskRemoved = false
    /**
     * Mirrors whether startForeground is currently in effect, so stopForeground is called at most
     * once per foreground period.
     */
    private var foreground = false
    /**
     * Mirrors whether startForegroundService has been issued, so stopSelf in
     * onNotificationCancelled only runs after a matching start.
     */
    private var foregroundService = false

    /**
     * Translates each PlayerCore callback into an EventEmitter event, mostly OnStatusChanged with
     * a bundle from createEventBundle tagged by a reason string such as TRACK_ENDED.
     */
    private inner class PlayerEventListener :
        PlayerCore.PlayerListener {
        /**
         * One Bundle reused for every progress tick; each call overwrites the same three keys
         * rather than allocating a new bundle.
         */
        private val progressBundle = Bundle()

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            Log.d("PlaybackService", "onIsPlayingChanged: $isPlaying")
            eventEmitter.emit(
                EventType.OnStatusChanged,
                playerCore.createEventBundle("PLAYBACK_STATE_CHANGED")
            )
        }

        override fun onPrepared() {
            Log.d("PlaybackService", "onPrepared")
            // A fresh prepare means playback is wanted again, so later resets must report
            // PLAYBACK_ENDED as usual.
            taskRemoved = false
            eventEmitter.emit(
                EventType.OnStatusChanged,
                playerCore.createEventBundle("PLAYBACK_STATE_CHANGED")
            )
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean) {
            Log.d("PlaybackService", "onPlayWhenReadyChanged: $playWhenReady")
            eventEmitter.emit(
                EventType.OnStatusChanged,
                playerCore.createEventBundle("PLAYBACK_STATE_CHANGED")
            )
        }

        override fun onReset() {
            Log.d("PlaybackService", "onStopped")
            // During task removal the reset comes from onTaskRemoved, so the ended event is
            // skipped.
            if (taskRemoved) {
                return
            }
            eventEmitter.emit(
                EventType.OnStatusChanged,
                playerCore.createEventBundle("PLAYBACK_ENDED")
            )
        }

        override fun onRepeatModeChanged() {
            Log.d("PlaybackService", "onRepeatModeChanged")
            eventEmitter.emit(
                EventType.OnStatusChanged,
                playerCore.createEventBundle("PLAYBACK_STATE_CHANGED")
            )
        }

        override fun onError(error: PlaybackException) {
            Log.d("PlaybackService", "onError", error)
            eventEmitter.emit(
                EventType.OnError,
                playerCore.createErrorBundle(error)
            )
        }

        override fun onTrackCompleted() {
            Log.d("PlaybackService", "onPlaybackTrackEnded")
            eventEmitter.emit(
                EventType.OnStatusChanged,
                playerCore.createEventBundle("TRACK_ENDED")
            )
        }

        override fun onPlaybackSpeedChanged(speed: Float) {
            Log.d("PlaybackService", "onPlaybackRateChanged: $speed")
            eventEmitter.emit(
                EventType.OnStatusChanged,
                playerCore.createEventBundle("PLAYER_PARAMETERS_CHANGED")
            )
        }

        override fun onQueueChanged() {
            Log.d("PlaybackService", "onPlaybackTrackChanged")
            eventEmitter.emit(
                EventType.OnStatusChanged,
                playerCore.createEventBundle("TRACK_CHANGED")
            )
        }

        /**
         * Emits the shared progressBundle, so a receiver that holds on to it will see the values
         * from later ticks.
         */
        override fun onProgress(audioUniqueId: String, currentTime: Long, duration: Long) {
            progressBundle.putString("audioUniqueId", audioUniqueId)
            progressBundle.putLong("duration", duration)
            progressBundle.putLong("currentTime", currentTime)
            eventEmitter.emit(
                EventType.OnProgress,
                progressBundle
            )
        }

        override fun onStatusRequested() {
            Log.d("PlaybackService", "onRequestPlaybackStatus")
            eventEmitter.emit(
                EventType.OnStatusChanged,
                playerCore.createEventBundle("PLAYBACK_STATE_REQUESTED")
            )
        }
    }


    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        // The root id is fixed and no extras are returned; browsing clients get nothing beyond
        // connecting to the session.
        return BrowserRoot("@empty@", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Sending null as the result gives browsing clients no child items for any parentId.
        result.sendResult(null)
    }

    /**
     * Watches the session's playback state, which this service reads through its own controller.
     */
    private inner class MediaCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            if (state == null) {
                Log.w("PlaybackService", "onPlaybackStateChanged: state is null")
                return
            } else {
                when (state.state) {
                    PlaybackStateCompat.STATE_PLAYING,
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        // Playing or buffering needs the noisy receiver (for example, headphones
                        // unplugged) and a visible notification, so both are attached here each
                        // time.
                        becomingNoisyReceiver.register()
                        notificationManager.attachPlayer(playerCore.exoPlayer)
                    }

                    PlaybackStateCompat.STATE_PAUSED -> {
                        if (foreground) {
                            // Passing false leaves the notification on screen while the service
                            // stops being foreground, so a paused player can still be resumed from
                            // it.
                            stopForeground(false)
                            foreground = false
                            Log.d("PlaybackService", "onPlaybackStateChanged#STATE_PAUSED: stopForeground")
                        }
                    }

                    PlaybackStateCompat.STATE_ERROR -> {
                        // Leave the receiver and the notification as they are.
                    }

                    else -> {
                        // Any other state, such as stopped or none, removes both the receiver and
                        // the notification.
                        becomingNoisyReceiver.unregister()
                        notificationManager.detachPlayer()
                    }
                }
            }
        }
    }

    private inner class NotificationListener : PlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(
            notificationId: Int,
            notification: Notification,
            ongoing: Boolean
        ) {
            Log.d("PlaybackService", "onNotificationPosted: $notificationId, foreground?: $foreground, foregroundService?: $foregroundService, ongoing?: $ongoing")
            // An ongoing notification means active playback, so the service must first be started
            // and then promoted to foreground.
            if (ongoing) {
                // Make sure that the service is started.
                if (!foregroundService) {
                    // Starting the service explicitly keeps it alive after clients unbind;
                    // onStartCommand runs for this intent and returns START_STICKY.
                    ContextCompat.startForegroundService(
                        applicationContext,
                        Intent(
                            applicationContext,
                            PlaybackService::class.java
                        )
                    )
                    foregroundService = true
                    Log.d("PlaybackService", "onNotificationPosted: startForegroundService")
                }
                // Make sure that the player notification is foreground.
                if (!foreground) {
                    // On API 33 and above the media-playback service type is passed explicitly;
                    // older versions use the two-argument overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        startForeground(
                            notificationId,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        )
                    } else {
                        startForeground(notificationId, notification)
                    }
                    foreground = true
                    Log.d("PlaybackService", "onNotificationPosted: startForeground")
                }
            } else {
                // Make sure the player notification is background, unless playback is in the error state.
                if (mediaController.playbackState.state != PlaybackStateCompat.STATE_ERROR) {
                    // A non-ongoing notification outside the error state drops foreground but
                    // keeps the notification visible through stopForeground(false).
                    if (foreground) {
                        stopForeground(false)
                        foreground = false
                        Log.d("PlaybackService", "onNotificationPosted: stopForeground")
                    }
                }
            }
        }

        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            Log.d("PlaybackService", "onNotificationCancelled: $notificationId, dismissByUser?: $dismissedByUser")
            // Make sure the notification is background.
            if (foreground) {
                // Passing true also removes the notification, which matches a cancellation.
                stopForeground(true)
                foreground = false
                Log.d("PlaybackService", "onNotificationCancelled: stopForeground")
            }
            // Stopping only after a recorded start keeps stopSelf paired with
            // startForegroundService; the flag is cleared so the next ongoing notification starts
            // the service again.
            if (foregroundService) {
                // Make sure the service is stopped
                stopSelf()
                foregroundService = false
                Log.d(
                    "PlaybackService",
                    "onNotificationCancelled: stopForegroundService (stopSelf)"
                )
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("PlaybackService", "onStartCommand: ${intent?.action} $intent")
        // A new start command means the app is in use again, so reset events are reported once
        // more.
        taskRemoved = false
        // Forwards any media button key event carried by the intent to the session; intents
        // without one are ignored.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d("PlaybackService", "onUnbind: ${intent?.action}")
        return super.onUnbind(intent)
    }

    override fun onRebind(intent: Intent?) {
        Log.d("PlaybackService", "onRebind: ${intent?.action}")
        super.onRebind(intent)
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.d("PlaybackService", "onBind: ${intent?.action}")
        // Each bind starts the JavaScript headless task with empty arguments, a timeout of 0 (no
        // limit) and permission to run in the foreground.
        headlessJsTaskManager.startTask(
            HeadlessJsTaskConfig("RNAudioPlayer-HeadlessTask", Arguments.createMap(), 0L, true)
        )
        return super.onBind(intent)
    }

    override fun onDestroy() {
        Log.d("PlaybackService", "onDestroy")
        // Headless tasks are finished first, then the receiver is dropped and the session
        // deactivated and released before the player is released.
        headlessJsTaskManager.finishTasks()
        becomingNoisyReceiver.unregister()
        mediaSession.isActive = false
        mediaSession.release()
        playerCore.release()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d("PlaybackService", "onTaskRemoved")
        super.onTaskRemoved(rootIntent)
        // The flag is set before reset so the onReset callback sees it and skips PLAYBACK_ENDED.
        taskRemoved = true
        playerCore.reset()
        // Stopping here ends the started state after the player has been reset.
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("PlaybackService", "onCreate")
        val mainActivityIntent =
            packageManager?.getLaunchIntentForPackage(packageName)
        val mainActivityPendingIntent: PendingIntent? = if (mainActivityIntent != null) {
            // FLAG_IMMUTABLE is required for pending intents on newer Android versions;
            // FLAG_UPDATE_CURRENT refreshes an existing intent for request code 0.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            PendingIntent.getActivity(this, 0, mainActivityIntent, flags)
        } else null

        // The pending intent opens the app's launch activity from the session, for example when
        // the notification is tapped; it stays null if the package has no launcher.
        mediaSession = MediaSessionCompat(this, "PlaybackService", null, mainActivityPendingIntent)
        mediaSession.isActive = true
        // The session token is published so browser clients, the noisy receiver and the
        // notification all address the same session.
        setSessionToken(mediaSession.sessionToken)
        playerCore = PlayerCore(this, PlayerEventListener(), mediaSession)
        becomingNoisyReceiver = BecomingNoisyReceiver(this, mediaSession.sessionToken)
        notificationManager = NotificationManager(
            this,
            mediaSession.sessionToken,
            NotificationListener()
        )
        // The controller is bound to this service's own session, so MediaCallback sees every state
        // change the player makes.
        mediaController = MediaControllerCompat(this, mediaSession).apply {
            registerCallback(MediaCallback())
        }
        eventEmitter = EventEmitter(applicationContext)
        // The player is attached to the notification right at creation, before any playback state
        // has been reported.
        notificationManager.attachPlayer(playerCore.exoPlayer)
        headlessJsTaskManager = HeadlessJsTaskManager(application, true)
        taskRemoved = false
    }
}
