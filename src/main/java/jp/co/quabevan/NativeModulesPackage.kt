/*
 * Gives React Native one new instance of each module for every ReactApplicationContext, and no
 * view managers.
 */
package jp.co.quabevan

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import jp.co.quabevan.audioplayer.AudioPlayerModule
import jp.co.quabevan.openpdf.OpenPdfModule
import jp.co.quabevan.passwordautofill.PasswordAutofillModule
import jp.co.quabevan.processinfo.ProcessInfoModule
import jp.co.quabevan.searchondevice.SearchOnDeviceModule

/**
 * Registers the native modules with React Native; the app lists it among its packages.
 */
class NativeModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // NativeModulesPackageTest checks this order and the modules' JS names, so adding or
    // reordering modules means updating that test.
    return listOf(
      AudioPlayerModule(reactContext),
      PasswordAutofillModule(reactContext),
      OpenPdfModule(reactContext),
      ProcessInfoModule(reactContext),
      SearchOnDeviceModule(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    // No module here provides native views.
    return emptyList()
  }
}
