/*
 * Makes the ExoPlayer MediaItem for one queue entry from its metadata.
 */
package util

import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.MediaItem

object MediaItemConverter {
    /**
     * Equal metadata gives equal items, so queue updates can compare them with ==.
     */
    fun toMediaItem(metadata: MediaMetadataCompat): MediaItem {
        // Only the media id and URI are copied, so two items that differ only in title still
        // compare equal.
        return MediaItem.Builder()
            .setMediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
            .setUri(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
            .build()
    }
}
