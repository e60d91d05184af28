/*
 * Builds one filter that holds every EventType action, so a new event type is included without
 * changes here.
 */
package mj

import android.content.IntentFilter
import events.EventType

object PlaybackEventFilter {
    fun create(): IntentFilter {
        return IntentFilter().apply {
            EventType.values().forEach { addAction(it.action) }
        }
    }
}
