/*
 * Tests AudioPlayerModule only through what JS sees. Each test prepares a collection of short WAV
 * files, drives the module through promises and checks the answers and the events that reach JS.
 * Most checks ask for a fresh status with requestedStatus rather than relying on older events.
 */
package jp.co.quabevan.audioplayer

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stubs.JsPromise
import stubs.callFromJs as call

class AudioPlayerModuleTest : AudioPlayerHarness() {

    private fun prepare(vararg audios: JavaOnlyMap) {
        assertEquals("resolved null", call { player.prepare(collection(*audios), it) }.toString())
        // Waits until the status reports duration as a number, so the first item is loaded before
        // the test goes on.
        runUntil { requestedStatus().getType("duration").name == "Number" }
    }

    private fun currentAudio() = requestedStatus().getString("audioUniqueId")

    @Test
    fun initializeConnectsToTheServiceAndStatusReachesJs() {
        val module = app.createModules()["AudioPlayer"] as AudioPlayerModule
        val early = JsPromise()
        // A second module that has not idled yet has no connection, so play rejects with
        // E_PLAYER_UNAVAILABLE.
        module.play(early.promise)
        assertEquals("E_PLAYER_UNAVAILABLE", early.code)

        idle()
        assertEquals("resolved null", call(module::requestPlaybackStatus).toString())
        val status = events("OnStatusChanged").last()
        assertEquals("PLAYBACK_STATE_REQUESTED", status.getString("name"))
        // Nothing is prepared, so the player is unavailable and the repeat mode is the default,
        // none.
        assertFalse(status.getMap("payload")!!.getBoolean("isAvailable"))
        assertEquals("none", status.getMap("payload")!!.getString("repeatMode"))
    }

    @Test
    fun prepareQueuesTheDownloadedAudiosInOrder() {
        // Only successful audios are queued: a1 (idle) and a3 (running) are skipped, so the queue
        // is a2 then a4.
        prepare(audio("a1", 2, "idle"), audio("a2", 2), audio("a3", 2, "running"), audio("a4", 2))
        assertEquals("a2", currentAudio())
        assertEquals("c1", requestedStatus().getString("collectionUniqueId"))
        call(player::moveNextTrack)
        assertEquals("a4", currentAudio())

        // A collection map that lacks its other fields makes prepare throw at once instead of
        // rejecting the promise.
        assertThrows(NullPointerException::class.java) {
            player.prepare(JavaOnlyMap.of("uniqueId", "c2"), JsPromise().promise)
        }
    }

    @Test
    fun transportControlsDriveThePlayer() {
        prepare(audio("a1", 30), audio("a2", 30))
        call(player::moveNextTrack)
        assertEquals("a2", currentAudio())
        call(player::movePreviousTrack)
        assertEquals("a1", currentAudio())

        call(player::play)
        // Play and pause reach the player asynchronously, so the test waits for the matching
        // status.
        runUntil { lastStatus().getBoolean("isPlaying") }
        call(player::pause)
        runUntil { !lastStatus().getBoolean("playWhenReady") }

        call(player::stop)
        assertFalse(requestedStatus().getBoolean("isAvailable"))
    }

    @Test
    fun moveTrackGoesToADownloadedAudioOfThePreparedCollection() {
        // moveTrack is rejected before any prepare. After prepare, a wrong collection id, a
        // not-downloaded audio and an unknown id are rejected too.
        assertEquals("E_REJECT_COMMAND", call { player.moveTrack("c1", "a1", it) }.code)
        prepare(audio("a1", 2), audio("a2", 2, "idle"), audio("a3", 2))
        assertEquals("E_REJECT_COMMAND", call { player.moveTrack("other", "a3", it) }.code)
        assertEquals("E_REJECT_COMMAND", call { player.moveTrack("c1", "a2", it) }.code)
        assertEquals("E_REJECT_COMMAND", call { player.moveTrack("c1", "unknown", it) }.code)

        assertEquals("resolved null", call { player.moveTrack("c1", "a3", it) }.toString())
        assertEquals("a3", currentAudio())
        assertEquals("TRACK_CHANGED", statusNames().last { it != "PLAYBACK_STATE_REQUESTED" })
    }

    @Test
    fun changeAndSkipPositionSeekWithinAndAcrossTracks() {
        // The audio that is not downloaded comes first, so player indices and collection indices
        // differ.
        prepare(audio("x", 10, "idle"), audio("a1", 4), audio("a2", 4))
        // The position is kept in whole milliseconds, so 1500.9 becomes 1500.
        call { player.changePositionTo(1500.9, it) }
        assertEquals(1500.0, requestedStatus().getDouble("currentTime"), 0.0)

        call { player.skipPositionTo(5000.0, it) }
        val clamped = requestedStatus()
        // A skip past the track's 4000 ms end leaves currentTime at the duration, within 1 ms.
        assertEquals(clamped.getDouble("duration"), clamped.getDouble("currentTime"), 1.0)

        call { player.moveTrack("c1", "a2", it) }
        runUntil { requestedStatus().getString("audioUniqueId") == "a2" }
        call { player.skipPositionTo(-1000.0, it) }
        val status = requestedStatus()
        assertEquals("a1", status.getString("audioUniqueId"))
        // From the start of a2, a skip of -1000 crosses back into a1 and lands 1000 ms before its
        // 4000 ms end, at 3000.
        assertEquals(3000.0, status.getDouble("currentTime"), 0.0)
    }

    @Test
    fun repeatModeAndPlaybackRate() {
        prepare(audio("a1", 2))
        // Any name other than none, one and all is rejected with E_UNKNOWN_COMMAND.
        assertEquals("E_UNKNOWN_COMMAND", call { player.setRepeatMode("sometimes", it) }.code)
        call { player.setRepeatMode("one", it) }
        assertEquals("one", lastStatus().getString("repeatMode"))

        call { player.setPlaybackRate(1.5, it) }
        // The new rate shows up in the status once the player reports PLAYER_PARAMETERS_CHANGED.
        runUntil { "PLAYER_PARAMETERS_CHANGED" in statusNames() }
        assertEquals(1.5, lastStatus().getDouble("playbackRate"), 0.0)
    }

    @Test
    fun updateDownloadStatusMakesTheAudioPlayable() {
        prepare(audio("a1", 2), audio("a2", 2, "idle"), audio("a3", 2))
        val url = wav("a2-downloaded.wav", 2)
        // An unknown audio id is rejected, and a2 cannot be moved to while it is not downloaded.
        assertEquals("E_REJECT_COMMAND", call { player.updateDownloadStatus("c1", "nope", "successful", url, it) }.code)
        assertEquals("E_REJECT_COMMAND", call { player.moveTrack("c1", "a2", it) }.code)

        // Marking a2 successful with a URL puts it into the queue, so moving to it now resolves.
        assertEquals("resolved null", call { player.updateDownloadStatus("c1", "a2", "successful", url, it) }.toString())
        assertEquals("resolved null", call { player.moveTrack("c1", "a2", it) }.toString())
        assertEquals("a2", currentAudio())

        // Audios before the current, last one stop being downloaded, first while paused and then
        // while playing: the queue shrinks to the downloaded audios.
        call(player::moveNextTrack)
        assertEquals("resolved null", call { player.updateDownloadStatus("c1", "a1", "idle", url, it) }.toString())
        assertEquals("a3", currentAudio())
        // Repeat one keeps the two-second a3 from ending while the test waits.
        call { player.setRepeatMode("one", it) }
        call(player::play)
        runUntil { lastStatus().getBoolean("isPlaying") }
        call { player.updateDownloadStatus("c1", "a2", "idle", url, it) }
        call { player.moveTrack("c1", "a3", it) }
        // With a1 and a2 both no longer downloaded, a3 stays current and moving to it still works.
        assertEquals("a3", currentAudio())
    }

    @Test
    fun initSetsTheIntervalOfProgressEvents() {
        prepare(audio("a1", 2))
        call { player.setRepeatMode("one", it) }
        // playbackProgressInterval is given in milliseconds: 100 means one event every 100 ms.
        call { player.init(JavaOnlyMap.of("playbackProgressInterval", 100.0), it) }
        val start = SystemClock.uptimeMillis()
        call(player::play)
        runUntil { events("OnProgress").size >= 4 }
        // With the default interval of one second, four events take three seconds.
        assertTrue(SystemClock.uptimeMillis() - start < 1_000)
        // Progress events carry the id of the audio that is playing.
        assertEquals("a1", events("OnProgress").last().getString("audioUniqueId"))
    }

    @Test
    fun retrieveAudioDurationMsReadsTheFile() {
        val url = wav("d.wav", 2)
        // Robolectric's retriever only answers what is registered for a data source, so the
        // duration is registered here.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, Uri.parse(url)), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000"
        )
        // The metadata string 2000 reaches JS as the integer 2000.
        assertEquals(2000, call { player.retrieveAudioDurationMs(url, it) }.value)

        // On a device, a file that does not exist makes setDataSource throw this.
        val missing = Uri.fromFile(File(app.filesDir, "missing.wav"))
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, missing), IllegalArgumentException())
        val failed = call { player.retrieveAudioDurationMs(missing.toString(), it) }
        // The failure rejects with E_REJECT_COMMAND and a fixed message, and gives no value.
        assertEquals("E_REJECT_COMMAND", failed.code)
        assertEquals("Failed to retrieve media metadata (audioPath is invalid or file is not exist)", failed.message)
        assertNull(failed.value)
    }
}
