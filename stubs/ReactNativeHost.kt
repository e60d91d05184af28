/*
 * Stand-in for React Native's JS side and for the app that hosts the modules (see README). The
 * bridge's CatalystInstance is a proxy: its queues run each job at once, and each call that native
 * code makes on a JS module (device events, AppRegistry.startHeadlessTask) is recorded in jsCalls.
 * Promises are the JS side's too: JsPromise records how the native side settles one.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import jp.co.quabevan.NativeModulesPackage
import jp.co.quabevan.audioplayer.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.android.controller.ServiceController

class JsCall(val module: String, val method: String, val args: List<Any?>) {
    override fun toString() = "$module.$method$args"
}

class HostApplication : Application(), ReactApplication {
    val jsCalls = mutableListOf<JsCall>()

    val reactContext: ReactApplicationContext by lazy {
        ReactApplicationContext(this).apply { initializeWithInstance(catalystInstance()) }
    }

    private val packages = listOf<ReactPackage>(NativeModulesPackage())

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false
        override fun getPackages(): List<ReactPackage> = packages
        // This always answers true, while React Native's host answers true only once its instance
        // manager exists.
        override fun hasInstance() = true
        override fun getReactInstanceManager(): ReactInstanceManager = instanceManager
    }

    /**
     * React Native's ReactInstanceManager starts its JS engine when built. This one is allocated
     * without its constructor and only hands out the context above.
     */
    private val instanceManager: ReactInstanceManager by lazy {
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val manager = unsafe.allocateInstance(ReactInstanceManager::class.java) as ReactInstanceManager
        for ((field, value) in listOf("mReactContextLock" to Any(), "mCurrentReactContext" to reactContext)) {
            ReactInstanceManager::class.java.getDeclaredField(field)
                .apply { isAccessible = true }.set(manager, value)
        }
        manager
    }

    /** The modules as React Native makes them: from the package, then initialized. */
    fun createModules() = packages.flatMap { it.createNativeModules(reactContext) }
        .onEach { it.initialize() }
        .associateBy { it.name }

    /**
     * Android's part in a bind: it creates the service and hands its media browser binder to
     * whoever binds it.
     */
    fun bindPlaybackService(): ServiceController<PlaybackService> {
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        Shadows.shadowOf(this)
            .setComponentNameAndServiceForBindService(ComponentName(this, PlaybackService::class.java), binder)
        return service
    }

    /**
     * The app's downloaded audio: a silent 8 kHz mono WAV file. Gives its file URI.
     */
    fun writeWav(name: String, seconds: Int): String {
        val size = 8_000 * 2 * seconds
        val wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(size)
        val file = File(filesDir, name)
        file.writeBytes(wav.array())
        return Uri.fromFile(file).toString()
    }

    private fun catalystInstance(): CatalystInstance {
        // isOnThread always answers true here, whereas React Native's queue threads answer true
        // only when called on their own thread.
        val queue = proxyOf(MessageQueueThread::class.java) { method, args ->
            when (method.name) {
                "runOnQueue" -> {
                    (args[0] as Runnable).run()
                    true
                }
                "isOnThread" -> true
                else -> null
            }
        }
        val queues = proxyOf(ReactQueueConfiguration::class.java) { method, _ ->
            if (method.name.endsWith("QueueThread")) queue else null
        }
        return proxyOf(CatalystInstance::class.java) { method, args ->
            when (method.name) {
                "getReactQueueConfiguration" -> queues
                "getJSModule" -> jsModule(args[0] as Class<*>)
                else -> null
            }
        }
    }

    private fun jsModule(type: Class<*>) = proxyOf(type) { method, args ->
        jsCalls.add(JsCall(type.simpleName, method.name, args.toList()))
        null
    }
}

/**
 * Calls a native method as JS does, and lets the main looper run until the method has answered.
 */
fun callFromJs(method: (Promise) -> Unit): JsPromise {
    val promise = JsPromise()
    method(promise.promise)
    Shadows.shadowOf(Looper.getMainLooper()).idle()
    return promise
}

/**
 * Settles once, as a JS promise does; a rejection without a code gets React Native's default one.
 */
class JsPromise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    val promise: Promise = proxyOf(Promise::class.java) { method, args ->
        if (!settled) {
            settled = true
            if (method.name == "resolve") {
                value = args[0]
            } else {
                // A rejection given only a message string records a null message here, whereas
                // React Native keeps that string as the message, with code EUNSPECIFIED.
                code = if (args.size >= 2 && args[0] is String) args[0] as String else "EUNSPECIFIED"
                message = args.drop(1).filterIsInstance<String>().firstOrNull()
                    ?: args.filterIsInstance<Throwable>().firstOrNull()?.message
            }
        }
        null
    }

    override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
}
