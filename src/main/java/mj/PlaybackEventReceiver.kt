/*
 * Receives the broadcasts sent by EventEmitter and forwards them to JS through
 * RCTDeviceEventEmitter.
 */
package mj

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import events.EventType

/**
 * Hands each player event broadcast to JavaScript as a device event, with its extras as the map.
 */
class PlaybackEventReceiver(private val reactContext: ReactApplicationContext) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An action that belongs to no EventType is ignored. Otherwise the constant's name becomes
        // the JS event name, for example OnProgress.
        val type = EventType.values().find { it.action == intent.action } ?: return
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(type.name, Arguments.fromBundle(intent.extras))
    }
}
