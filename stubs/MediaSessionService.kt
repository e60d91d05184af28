/*
 * Stand-in for Android's system media-session service (see README). Robolectric gives each
 * MediaSession a session binder that does nothing, so no controller call reaches the session.
 * This one does the service's two parts: it keeps what the session sets (metadata, playback state,
 * queue, ...) for its controllers to get, and it hands each command of a controller to the
 * session's own callback: play(pkg) becomes onPlay(pkg, pid, uid), sendCommand onCommand, and so on.
 */
package stubs

import android.content.Intent
import android.content.pm.ParceledListSlice
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.ParcelableListBinder
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import java.lang.reflect.Method
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager

@Implements(MediaSessionManager::class)
class ShadowSessionManager : ShadowMediaSessionManager() {

    @Implementation
    protected fun createSession(
        callback: MediaSession.CallbackStub,
        tag: String,
        sessionInfo: Bundle?
    ): ISession {
        val state = HashMap<String, Any?>()
        val controller = proxyOf(ISessionController::class.java) { method, args ->
            if (method.name.startsWith("get") && args.isEmpty()) {
                // A getter with a primitive return type, such as the flags or rating type, always
                // answers 0 here, since a primitive class matches no boxed value. Android's
                // service gives what the session set.
                state[method.name.removePrefix("get")]?.takeIf { method.returnType.isInstance(it) }
            } else {
                forward(callback, method, args)
            }
        }
        return proxyOf(ISession::class.java) { method, args ->
            when {
                method.name == "getController" -> controller
                method.name == "getBinderForSetQueue" ->
                    ParcelableListBinder(MediaSession.QueueItem::class.java) { state["Queue"] = ParceledListSlice(it) }
                method.name == "resetQueue" -> state.remove("Queue")
                method.name.startsWith("set") -> state.put(method.name.removePrefix("set"), args[0])
                else -> null
            }
        }
    }

    private fun forward(callback: ISessionCallback, method: Method, args: Array<Any?>): Any? {
        val name = when (method.name) {
            "sendCommand" -> "onCommand"
            "sendCustomAction" -> "onCustomAction"
            "sendMediaButton" -> "onMediaButtonFromController"
            else -> "on" + method.name.replaceFirstChar { it.uppercase() }
        }
        val rest = args.drop(1).map {
            if (it is KeyEvent) Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, it) else it
        }
        // A controller call with no matching session callback, such as registering a controller
        // callback, does nothing here, so controller callbacks hear of no change, unlike Android's
        // service.
        val target = ISessionCallback::class.java.methods
            .find { it.name == name && it.parameterCount == rest.size + 3 && args[0] is String }
            ?: return null
        target.invoke(callback, args[0], Process.myPid(), Process.myUid(), *rest.toTypedArray())
        return if (method.returnType == Boolean::class.javaPrimitiveType) true else null
    }
}

/**
 * Robolectric's own MediaController shadow answers its getters from values that a test sets.
 * With this empty one in its place, the real controller asks the session binder above.
 */
@Implements(MediaController::class)
class ShadowSessionController
