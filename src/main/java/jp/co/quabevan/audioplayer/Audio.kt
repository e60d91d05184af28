/*
 * Describes one playable track that can be built from a React Native map, sent across a Parcel and
 * turned into media session metadata. fromReadableMap maps type and downloadStatus through their
 * raw strings, while the Parcel path stores enum constant names instead, so the two encodings are
 * not interchangeable. writeToParcel and AudioCreator must keep the same field order, and equals
 * and hashCode both cover all seven fields.
 */
package jp.co.quabevan.audioplayer

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat
import com.facebook.react.bridge.ReadableMap
import metadata.fromAudio

class Audio(
    val uniqueId: String,
    val type: FileType,
    var downloadStatus: DownloadStatus,
    val title: String,
    var audioUrl: Uri,
    val trackNumber: Int,
    val duration: Double
) : Parcelable {

    companion object AudioFactory {

        @JvmField
        val CREATOR: Parcelable.Creator<Audio> = AudioCreator()

        @Throws(Exception::class)
        fun fromReadableMap(rawAudio: ReadableMap): Audio {
            // Each !! throws NullPointerException when a string key is null, and an unknown type
            // or status string makes fromRawValue throw, so bad input fails instead of yielding a
            // partial Audio.
            val uniqueId = rawAudio.getString("uniqueId")!!
            val type = FileType.fromRawValue(rawAudio.getString("type")!!)
            val downloadStatus = DownloadStatus.fromRawValue(rawAudio.getString("downloadStatus")!!)
            val title = rawAudio.getString("title")!!
            val audioUrl = Uri.parse(rawAudio.getString("audioUrl")!!)
            val trackNumber = rawAudio.getInt("trackNumber")
            val duration = rawAudio.getDouble("duration")
            return Audio(uniqueId, type, downloadStatus, title, audioUrl, trackNumber, duration)
        }
    }

    fun toMediaMetadata(collection: AudioCollection): MediaMetadataCompat {
        // The builder is filled by the fromAudio extension with both the collection and this
        // track, then built.
        return MediaMetadataCompat.Builder()
            .fromAudio(collection, this)
            .build()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uniqueId)
        // Enums are written by constant name, e.g. RUNNING rather than running, which is why
        // createFromParcel uses valueOf instead of fromRawValue.
        out.writeString(type.name)
        out.writeString(downloadStatus.name)
        out.writeString(title)
        out.writeParcelable(audioUrl, flags)
        out.writeInt(trackNumber)
        out.writeDouble(duration)
    }

    class AudioCreator : Parcelable.Creator<Audio> {

        override fun createFromParcel(parcel: Parcel): Audio {
            val uniqueId = parcel.readString()
            val type = FileType.valueOf(parcel.readString())
            val downloadStatus = DownloadStatus.valueOf(parcel.readString())
            val title = parcel.readString()
            val audioUrl = parcel.readParcelable<Uri>(Audio::class.java.classLoader)
            val trackNumber = parcel.readInt()
            val duration = parcel.readDouble()
            return Audio(uniqueId, type, downloadStatus, title, audioUrl, trackNumber, duration)
        }

        override fun newArray(size: Int): Array<Audio?> {
            return arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Audio) return false
        if (uniqueId != other.uniqueId) return false
        if (type != other.type) return false
        if (downloadStatus != other.downloadStatus) return false
        if (title != other.title) return false
        if (audioUrl != other.audioUrl) return false
        if (trackNumber != other.trackNumber) return false
        // compareTo treats NaN as equal to itself and 0.0 as different from -0.0, matching the
        // bit-based Double hash used in hashCode.
        if (duration.compareTo(other.duration) != 0) return false

        return true
    }

    /**
     * Hashes the same fields in the same order as equals; since downloadStatus and audioUrl are
     * var, changing them changes the hash of an Audio already held in a hashed set or map.
     */
    override fun hashCode(): Int {
        var result = uniqueId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + downloadStatus.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + audioUrl.hashCode()
        result = 31 * result + trackNumber.hashCode()
        result = 31 * result + duration.hashCode()
        return result
    }

    override fun toString(): String {
        return "Audio(uniqueId=$uniqueId, type=$type, downloadStatus=$downloadStatus, title=$title, audioUrl=$audioUrl, trackNumber=$trackNumber, duration=$duration)"
    }
}
