/*
 * Base class for the AudioPlayer tests. Before each test it binds the service, creates the modules
 * and idles; after each test it destroys the service unless the test has already done so. The
 * helpers read JS's side from app.jsCalls, and runUntil is how tests wait for the player, which
 * works on its own thread.
 */
package jp.co.quabevan.audioplayer

import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.HostApplication
import stubs.callFromJs as call

/**
 * Hosts the AudioPlayer module as React Native does, with the real PlaybackService bound, and
 * gives the tests JS's view: promises, device events and collections of short WAV files.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AudioPlayerHarness {
    lateinit var app: HostApplication
    lateinit var service: ServiceController<PlaybackService>
    lateinit var player: AudioPlayerModule

    @Before
    fun startHost() {
        app = RuntimeEnvironment.getApplication() as HostApplication
        service = app.bindPlaybackService()
        player = app.createModules()["AudioPlayer"] as AudioPlayerModule
        // Lets the module's connection to the service complete before the test starts.
        idle()
    }

    /**
     * Set by destroyService, so that stopHost does not destroy the service a second time.
     */
    private var destroyed = false

    @After
    fun stopHost() {
        if (!destroyed) destroyService()
    }

    fun destroyService() {
        service.destroy()
        destroyed = true
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Advances the clock in small steps, so ExoPlayer's thread keeps up, until done() holds. */
    fun runUntil(done: () -> Boolean) {
        // At most 500 passes, each idling and then advancing the looper by 10 ms, which gives
        // about 5 s of looper time before the final assertion fails the test.
        repeat(500) {
            idle()
            // done() is checked after idle, so work that is already posted counts before time
            // moves on.
            if (done()) return
            Thread.sleep(1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        assertTrue("condition not reached", done())
    }

    fun wav(name: String, seconds: Int) = app.writeWav(name, seconds)

    /**
     * trackNumber is always 1 and duration matches the WAV's length in seconds; tests pass other
     * statuses to mark an audio as not downloaded.
     */
    fun audio(id: String, seconds: Int, status: String = "successful"): JavaOnlyMap = JavaOnlyMap.of(
        "uniqueId", id, "type", "file", "downloadStatus", status, "title", "Title $id",
        "audioUrl", wav("$id.wav", seconds), "trackNumber", 1, "duration", seconds.toDouble()
    )

    /**
     * Every collection has uniqueId c1, which the tests pass to moveTrack and
     * updateDownloadStatus.
     */
    fun collection(vararg audios: JavaOnlyMap): JavaOnlyMap = JavaOnlyMap.of(
        "uniqueId", "c1", "title", "Collection", "description", "About it", "author", "Author",
        "imageUrl", "https://example.com/c1.png", "trackCount", audios.size,
        "audios", JavaOnlyArray.from(audios.toList())
    )

    /** The maps of one type of device event, in the order JS received them. */
    fun events(type: String): List<ReadableMap> = app.jsCalls
        .filter { it.module == "RCTDeviceEventEmitter" && it.args[0] == type }
        .map { it.args[1] as ReadableMap }

    fun statusNames(): List<String> = events("OnStatusChanged").map { it.getString("name")!! }

    fun lastStatus(): ReadableMap = events("OnStatusChanged").last().getMap("payload")!!

    /** The player's state as JS asks for it. */
    fun requestedStatus(): ReadableMap {
        call(player::requestPlaybackStatus)
        // Takes the newest OnStatusChanged event and checks its name, so a stale event of another
        // kind is never read as the answer.
        val event = events("OnStatusChanged").last()
        assertTrue(event.getString("name") == "PLAYBACK_STATE_REQUESTED")
        return event.getMap("payload")!!
    }
}
