/*
 * Checks that the package creates exactly five modules, in listing order, under the names JS uses
 * to reach them.
 */
package jp.co.quabevan

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.HostApplication

@RunWith(RobolectricTestRunner::class)
class NativeModulesPackageTest {
    @Test
    fun packageGivesTheFiveModulesUnderTheirJsNames() {
        val app = RuntimeEnvironment.getApplication() as HostApplication
        // Uses the host application's React context, as React Native would pass it.
        val modules = NativeModulesPackage().createNativeModules(app.reactContext)
        assertEquals(
            listOf("AudioPlayer", "PasswordAutofill", "OpenPdf", "ProcessInfo", "SearchOnDevice"),
            modules.map { it.name }
        )
    }
}
