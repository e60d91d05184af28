/*
 * Extension that copies one audio and its collection into a MediaMetadataCompat.Builder. It
 * returns the same builder, so callers can keep chaining and then build.
 */
package metadata

import android.support.v4.media.MediaMetadataCompat
import jp.co.quabevan.audioplayer.Audio
import jp.co.quabevan.audioplayer.AudioCollection

/**
 * Fills what the session, its queue and the notification show. The media id is the audio's
 * uniqueId, and the duration, given in seconds, is stored in milliseconds.
 */
fun MediaMetadataCompat.Builder.fromAudio(
    collection: AudioCollection,
    audio: Audio
): MediaMetadataCompat.Builder {
    // For example, a duration of 2.0 gives 2000 ms, and toLong truncates, so 1.5005 gives 1500.
    // The URIs are stored as strings and the track number as a long.
    return putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audio.uniqueId)
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, audio.title)
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, collection.author)
        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, collection.title)
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audio.audioUrl.toString())
        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, collection.imageUrl.toString())
        .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, audio.trackNumber.toLong())
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (audio.duration * 1_000).toLong())
}
