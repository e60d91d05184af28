/*
 * Turns the JS array of audio maps into Audio values in the array's order; an empty array gives an
 * empty list.
 */
package jp.co.quabevan.audioplayer

import com.facebook.react.bridge.ReadableArray

object AudioArrayParser {
    /**
     * Each entry must be a map that Audio.fromReadableMap accepts, or this throws.
     */
    @Throws(Exception::class)
    fun fromReadableArray(rawAudios: ReadableArray): List<Audio> {
        // A null entry fails the !! with a NullPointerException.
        return (0 until rawAudios.size()).map { Audio.fromReadableMap(rawAudios.getMap(it)!!) }
    }
}
