/*
 * Each constant's name is both the JS event name and the suffix of its broadcast action, so
 * renaming one changes both.
 */
package events

/**
 * The player's events; each name is the device event that JavaScript listens to.
 */
enum class EventType {
    OnStatusChanged,
    OnError,
    OnProgress;

    /**
     * The local broadcast action that carries this event from the service to the module.
     */
    val action: String
        get() = "jp.co.quabevan.audioplayer.$name"
}
