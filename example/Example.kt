/*
 * Drives the package's modules end to end without a device. It binds the playback service, creates
 * the modules, calls ProcessInfo and SearchOnDevice, then prepares and plays a two-track
 * collection and advances the main looper until both tracks have ended. All output goes through
 * call and showEvents, which share eventsShown so that each JS call is printed once, right after
 * the step that caused it.
 */
import android.os.Looper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import java.time.Duration
import jp.co.quabevan.audioplayer.AudioPlayerModule
import jp.co.quabevan.processinfo.ProcessInfoModule
import jp.co.quabevan.searchondevice.SearchOnDeviceModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HostApplication
import stubs.callFromJs

/**
 * The README's example. It plays React Native's part, under Robolectric: it takes the modules from
 * the package, initializes them, calls a few methods as JS would and prints each promise's answer
 * and each event that reaches JS.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication() as HostApplication
    /**
     * How many entries of app.jsCalls are already printed; showEvents prints only the ones after
     * this count.
     */
    private var eventsShown = 0

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun showEvents() {
        app.jsCalls.drop(eventsShown).forEach { println("  JS got $it") }
        eventsShown = app.jsCalls.size
    }

    /**
     * Prints the promise's outcome as callFromJs reports it, then any events that reached JS
     * during the call.
     */
    private fun call(name: String, method: (Promise) -> Unit) {
        println("$name -> ${callFromJs(method)}")
        showEvents()
    }

    @Test
    fun run() {
        val service = app.bindPlaybackService()
        val modules = app.createModules()
        // Runs what the bind and module creation posted to the main looper, so the AudioPlayer
        // module has reached the service before it is called; before that, its commands reject.
        idle()
        showEvents()

        val processInfo = modules["ProcessInfo"] as ProcessInfoModule
        call("ProcessInfo.getProcessorCount", processInfo::getProcessorCount)
        call("ProcessInfo.getActiveProcessorCount", processInfo::getActiveProcessorCount)
        (modules["SearchOnDevice"] as SearchOnDeviceModule)
            .sampleMethod("a", 3, Callback { println("SearchOnDevice.sampleMethod -> callback ${it.toList()}") })

        val player = modules["AudioPlayer"] as AudioPlayerModule
        val audios = (1..2).map {
            JavaOnlyMap.of(
                "uniqueId", "track$it", "type", "file", "downloadStatus", "successful",
                "title", "Track $it", "audioUrl", app.writeWav("track$it.wav", 2), "trackNumber", it,
                "duration", 2.0
            )
        }
        val collection = JavaOnlyMap.of(
            "uniqueId", "album", "title", "Album", "description", "Two short tracks",
            "author", "Example", "imageUrl", "https://example.com/album.png", "trackCount", 2,
            "audios", JavaOnlyArray.from(audios)
        )
        call("AudioPlayer.prepare") { player.prepare(collection, it) }
        call("AudioPlayer.play", player::play)

        // Let the clock run, in small steps, until the second track has ended.
        var steps = 0
        // The event count is checked first, so the loop ends once two TRACK_ENDED events have
        // reached JS. Otherwise steps caps it at 300 passes of 10 ms of looper time each; matching
        // on each call's string form is enough for this printout.
        while (app.jsCalls.count { "name=TRACK_ENDED" in it.toString() } < 2 && steps++ < 300) {
            // The short real sleep lets the player's own thread run between looper steps.
            Thread.sleep(1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        showEvents()
        // Ends the service that was bound at the start of the run.
        service.destroy()
    }
}
