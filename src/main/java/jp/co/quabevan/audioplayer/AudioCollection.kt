/*
 * Holds a titled group of Audio tracks with author and cover image, built either from a React
 * Native map or from a Parcel. The parcel format nests each Audio's own fields inline after a
 * count, so AudioCollectionCreator reads them back through Audio.CREATOR in the same order.
 * findAudio looks up a track only when the given collection id matches this one.
 */
package jp.co.quabevan.audioplayer

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.facebook.react.bridge.ReadableMap
import java.util.ArrayList

class AudioCollection(
    val uniqueId: String,
    val title: String,
    val description: String,
    val author: String,
    val imageUrl: Uri,
    val trackCount: Int,
    val audios: List<Audio>
) : Parcelable {

    companion object AudioCollectionFactory {

        @JvmField
        val CREATOR: Parcelable.Creator<AudioCollection> = AudioCollectionCreator()

        @Throws(Exception::class)
        fun fromReadableMap(rawCollection: ReadableMap): AudioCollection {
            val uniqueId = rawCollection.getString("uniqueId")!!
            val title = rawCollection.getString("title")!!
            val description = rawCollection.getString("description")!!
            val author = rawCollection.getString("author")!!
            val imageUrl = Uri.parse(rawCollection.getString("imageUrl")!!)
            // trackCount is read as its own field and is neither derived from nor checked against
            // the size of audios.
            val trackCount = rawCollection.getInt("trackCount")
            // A null audios array throws through !!; parsing each entry is left to
            // AudioArrayParser.
            val audios = AudioArrayParser.fromReadableArray(rawCollection.getArray("audios")!!)
            return AudioCollection(uniqueId, title, description, author, imageUrl, trackCount, audios)
        }
    }

    /**
     * Returns null when collectionId differs from this collection, otherwise the first audio with
     * audioId, so with duplicate ids the later entries are never found.
     */
    fun findAudio(collectionId: String, audioId: String): Audio? {
        if (uniqueId != collectionId) return null
        return audios.find { it.uniqueId == audioId }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uniqueId)
        out.writeString(title)
        out.writeString(description)
        out.writeString(author)
        out.writeParcelable(imageUrl, flags)
        out.writeInt(trackCount)
        // The list size is written before the tracks so the reader knows how many Audio records
        // follow; e.g. two tracks give 2 followed by two inline records with no class name.
        out.writeInt(audios.size)
        audios.forEach {
            it.writeToParcel(out, flags)
        }
    }

    class AudioCollectionCreator : Parcelable.Creator<AudioCollection> {
        override fun createFromParcel(parcel: Parcel): AudioCollection {
            val uniqueId = parcel.readString()
            val title = parcel.readString()
            val description = parcel.readString()
            val author = parcel.readString()
            val imageUrl = parcel.readParcelable<Uri>(AudioCollection::class.java.classLoader)
            val trackCount = parcel.readInt()
            val audioCount = parcel.readInt()
            val audios = ArrayList<Audio>(audioCount)
            (0 until audioCount).forEach { _ ->
                audios.add(Audio.CREATOR.createFromParcel(parcel))
            }
            return AudioCollection(uniqueId, title, description, author, imageUrl, trackCount, audios)
        }

        override fun newArray(size: Int): Array<AudioCollection?> {
            return arrayOfNulls(size)
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioCollection) return false
        if (uniqueId != other.uniqueId) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (author != other.author) return false
        if (imageUrl != other.imageUrl) return false
        if (trackCount != other.trackCount) return false
        // List equality compares element by element in order, using Audio.equals, so the same
        // tracks in a different order are not equal.
        if (audios != other.audios) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uniqueId.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + author.hashCode()
        result = 31 * result + imageUrl.hashCode()
        result = 31 * result + trackCount.hashCode()
        result = 31 * result + audios.hashCode()
        return result
    }

    override fun toString(): String {
        return "AudioCollection(uniqueId=$uniqueId, title=$title, description=$description, author=$author, imageUrl=$imageUrl, trackCount=$trackCount, audios=$audios)"
    }
}
