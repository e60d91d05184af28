/*
 * Checks under Robolectric how the audio player's playback service behaves around a playing track:
 * its foreground notification, the becoming-noisy broadcast, media-button intents, task removal
 * and the headless JS task. Each test drives the player as JS would, through callFromJs, which
 * idles the main looper after the call. It then waits with runUntil until the last status or the
 * service's shadow shows the change.
 */
package jp.co.quabevan.audioplayer

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.callFromJs as call

class PlaybackServiceTest : AudioPlayerHarness() {

    /**
     * Leaves one track playing with repeat mode "one", and returns only after the last status
     * reports isPlaying.
     */
    private fun playOneTrackOnRepeat() {
        call { player.prepare(collection(audio("a1", 2)), it) }
        call { player.setRepeatMode("one", it) }
        call(player::play)
        runUntil { lastStatus().getBoolean("isPlaying") }
    }

    @Test
    fun notificationFollowsPlaybackAndDismissingItStopsTheService() {
        val shadowService = shadowOf(service.get())
        playOneTrackOnRepeat()
        runUntil { shadowService.lastForegroundNotification != null && !shadowService.isForegroundStopped }
        val notification = shadowService.lastForegroundNotification
        assertEquals("Title a1", shadowOf(notification).contentTitle)

        call(player::pause)
        // Pausing must take the service out of the foreground, while its single notification stays
        // posted and the service keeps running.
        runUntil { shadowService.isForegroundStopped }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        assertFalse(shadowService.isStoppedBySelf)

        // Firing the notification's delete intent, as dismissing it does, must make the service
        // stop itself.
        notifications[0].deleteIntent.send()
        runUntil { shadowService.isStoppedBySelf }
    }

    @Test
    fun becomingNoisyPausesAndMediaButtonsReachTheSession() {
        playOneTrackOnRepeat()
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // The broadcast must pause playback, which shows as playWhenReady turning false.
        runUntil { !lastStatus().getBoolean("playWhenReady") }

        val play = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)
        // A media-button intent handed to the service through onStartCommand must reach the
        // session, and its PLAY key must set playWhenReady again.
        service.withIntent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, play))
            .startCommand(0, 1)
        runUntil { lastStatus().getBoolean("playWhenReady") }
    }

    @Test
    fun taskRemovalResetsWithoutPlaybackEnded() {
        call { player.prepare(collection(audio("a1", 2)), it) }
        call { player.prepare(collection(audio("a2", 2)), it) }
        // Preparing a second collection ends the first, which is counted as one PLAYBACK_ENDED.
        assertEquals(1, statusNames().count { it == "PLAYBACK_ENDED" })

        service.get().onTaskRemoved(null)
        idle()
        // Task removal must add no second PLAYBACK_ENDED, yet it must still leave the player
        // unavailable and the service stopped by itself.
        assertEquals(1, statusNames().count { it == "PLAYBACK_ENDED" })
        assertFalse(requestedStatus().getBoolean("isAvailable"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun bindingStartsTheHeadlessTaskAndDestroyFinishesIt() {
        // By the time a test starts, exactly one AppRegistry call has been recorded. Its first
        // argument is the task id and its second is the task key.
        val start = app.jsCalls.single { it.module == "AppRegistry" }
        assertEquals("startHeadlessTask", start.method)
        assertEquals("RNAudioPlayer-HeadlessTask", start.args[1])
        val tasks = HeadlessJsTaskContext.getInstance(app.reactContext)
        assertTrue(tasks.isTaskRunning(start.args[0] as Int))

        destroyService()
        idle()
        assertFalse(tasks.hasActiveTasks())
    }
}
