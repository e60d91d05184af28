/*
 * Tests the modules other than AudioPlayer, taken straight from the package and looked up by JS
 * name. OpenPdf is checked through the activity Robolectric records as started, ProcessInfo
 * against the runtime's processor count, and SearchOnDevice through the arguments its callback
 * receives.
 */
package jp.co.quabevan

import android.content.Intent
import com.facebook.react.bridge.Callback
import java.io.File
import jp.co.quabevan.openpdf.OpenPdfModule
import jp.co.quabevan.processinfo.ProcessInfoModule
import jp.co.quabevan.searchondevice.SearchOnDeviceModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HostApplication
import stubs.JsPromise

@RunWith(RobolectricTestRunner::class)
class OtherModulesTest {
    private val app = RuntimeEnvironment.getApplication() as HostApplication
    private val modules = NativeModulesPackage().createNativeModules(app.reactContext).associateBy { it.name }

    @Test
    fun openPdfStartsAViewerForTheProvidersContentUri() {
        val openPdf = modules["OpenPdf"] as OpenPdfModule
        // The file lies under filesDir, which the expected content URI shows under the files
        // segment.
        val pdf = File(app.filesDir, "doc.pdf").apply { writeText("%PDF-1.4") }
        val opened = JsPromise()
        openPdf.open(pdf.path, "jp.co.quabevan.fileprovider", opened.promise)
        assertEquals("resolved success", opened.toString())
        // Robolectric records the viewer intent instead of launching it, and nextStartedActivity
        // returns it.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://jp.co.quabevan.fileprovider/files/doc.pdf", intent.data.toString())
        assertEquals("application/pdf", intent.type)
        // NEW_TASK is needed to start an activity from the application context, and
        // READ_URI_PERMISSION lets the viewer read the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)

        val outside = JsPromise()
        openPdf.open("/outside/doc.pdf", "jp.co.quabevan.fileprovider", outside.promise)
        // A path outside the provider's roots cannot become a content URI, so the promise is
        // rejected with UNEXPECTED.
        assertEquals("UNEXPECTED", outside.code)

        // Without an app that views PDFs, starting the activity fails.
        shadowOf(app).checkActivities(true)
        val noViewer = JsPromise()
        openPdf.open(pdf.path, "jp.co.quabevan.fileprovider", noViewer.promise)
        assertEquals("ACTIVITY_NOT_FOUND", noViewer.code)
    }

    @Test
    fun processInfoGivesTheProcessorCount() {
        val processInfo = modules["ProcessInfo"] as ProcessInfoModule
        val count = JsPromise()
        processInfo.getProcessorCount(count.promise)
        val active = JsPromise()
        processInfo.getActiveProcessorCount(active.promise)
        // Both methods are expected to give availableProcessors.
        assertEquals(Runtime.getRuntime().availableProcessors(), count.value)
        assertEquals(Runtime.getRuntime().availableProcessors(), active.value)
    }

    @Test
    fun searchOnDeviceCallsBackWithItsArguments() {
        val received = mutableListOf<Any?>()
        (modules["SearchOnDevice"] as SearchOnDeviceModule).sampleMethod("a", 3, Callback { received.addAll(it) })
        // The callback gets a single string built from both arguments.
        assertEquals(listOf("Received numberArgument: 3 stringArgument: a"), received)
    }
}
