/*
 * Sends player events as local broadcasts inside the app process, where PlaybackEventReceiver
 * turns them into JS events.
 */
package events

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class EventEmitter(context: Context) {
    private val broadcastManager = LocalBroadcastManager.getInstance(context)

    /**
     * The bundle's entries are copied into the broadcast, so the caller may refill it at once.
     */
    fun emit(type: EventType, bundle: Bundle) {
        // The intent's action is the event type's action, which is what PlaybackEventFilter
        // matches.
        broadcastManager.sendBroadcast(Intent(type.action).putExtras(bundle))
    }
}
