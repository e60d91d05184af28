/*
 * Wraps an ExoPlayer instance for audio playback and exposes it through a MediaSessionCompat,
 * taking named custom commands from session clients and reporting player events back through
 * PlayerListener. Commands arrive in onCommand, which routes them to prepare, moveTrack,
 * seekByDelta, updateDownloadStatus and the rest, while the player's own callbacks flow the other
 * way through the Player.Listener overrides to the delegate. audioCollection is the shared source:
 * the player queue and playableMetadataItems are both built from its audios whose downloadStatus
 * is SUCCESSFUL, in list order, so a queue index, a metadata index and an index into that filtered
 * list name the same track. When the queue cannot be edited under the playing item, needsRefresh
 * defers the rebuild to the next track change or move. release ends the player's life, while reset
 * clears the collection so the next prepare starts from an empty queue.
 */
package jp.co.quabevan.audioplayer

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.os.bundleOf
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import util.MediaItemConverter
import util.ProgressTicker
import util.RepeatModeMap
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ext.mediasession.RepeatModeActionProvider

/**
 * Acts as its own coroutine scope on the main dispatcher, its own player listener and the
 * session's custom-command receiver; construction builds the player at once, so the context must
 * be usable at that point.
 */
class PlayerCore(
    private val context: Context,
    private val delegate: PlayerListener,
    private val mediaSession: MediaSessionCompat
) : CoroutineScope, Player.Listener, MediaSessionConnector.CommandReceiver {

    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
    /**
     * Default ticker period in milliseconds; the "initialize" command can replace it later through
     * setProgressInterval.
     */
    private val progressIntervalMs = 1_000L

    /**
     * Readable from outside, but assigned only by createPlayer during init.
     */
    lateinit var exoPlayer: ExoPlayer
        private set
    private lateinit var mediaSessionConnector: MediaSessionConnector
    private lateinit var progressTicker: ProgressTicker
    private var audioCollection: AudioCollection? = null
    private var playableMetadataItems: List<MediaMetadataCompat> = listOf()
    /**
     * Updated on each media item transition; previousMediaItem is what updatePlayerQueue falls
     * back to when the item at the current index has changed.
     */
    private var currentMediaItem: MediaItem? = null
    private var previousMediaItem: MediaItem? = null
    /**
     * Set when updatePlayerQueue had to leave the playing item as it was; the next
     * onMediaItemTransition or moveTrack rebuilds the queue, and the rebuild clears the flag.
     */
    private var needsRefresh = false

    interface PlayerListener {
        fun onPrepared()
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onPlayWhenReadyChanged(playWhenReady: Boolean)
        fun onQueueChanged()
        fun onError(error: PlaybackException)
        fun onTrackCompleted()
        fun onPlaybackSpeedChanged(speed: Float)
        fun onRepeatModeChanged()
        fun onReset()
        fun onProgress(audioUniqueId: String, currentTime: Long, duration: Long)
        fun onStatusRequested()
    }

    /**
     * Order matters: the connector and the ticker both read exoPlayer, a lateinit that
     * createPlayer assigns first. The ticker reports progress only while a current item exists,
     * keyed by its mediaId.
     */
    init {
        createPlayer()
        createMediaSessionConnector()
        progressTicker = ProgressTicker(exoPlayer, progressIntervalMs) { currentTime, duration ->
            exoPlayer.currentMediaItem?.mediaId?.let { delegate.onProgress(it, currentTime, duration) }
        }
        exoPlayer.addListener(this)
    }

    private fun createPlayer() {
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                10_000, // minBufferMs
                20_000, // maxBufferMs
                2_500, // bufferForPlaybackMs
                5_000 // bufferForPlaybackAfterRebufferMs
            )
            .build()
        // The true flag lets ExoPlayer handle audio focus for music content; the 10-second
        // increments set the seekBack and seekForward step.
        exoPlayer = ExoPlayer.Builder(context)
            .setAudioAttributes(
                AudioAttributes
                    .Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setLoadControl(loadControl)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
    }

    private fun createMediaSessionConnector() {
        mediaSessionConnector = MediaSessionConnector(mediaSession).also {
            // Only these actions are advertised to session controllers; skipping and queue item
            // selection come from the queue navigator set below.
            it.setEnabledPlaybackActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or
                        PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED or
                        PlaybackStateCompat.ACTION_SET_REPEAT_MODE
            )
            it.setPlayer(exoPlayer)
            it.setQueueNavigator(MediaDescriptionAdapter())
            it.setCustomActionProviders(RepeatModeActionProvider(context))
            // Routes custom commands sent through the session to onCommand.
            it.registerCustomCommandReceiver(this)
        }
    }

    //region MediaSessionConnector.CommandReceiver

    override fun onCommand(
        player: Player,
        command: String,
        extras: Bundle?,
        cb: ResultReceiver?
    ): Boolean {
        Log.d(TAG, "onCommand: $command")
        // Each branch yields whether the command succeeded. Branches other than prepare,
        // initialize and requestPlaybackStatus read their extras keys through !!, so a missing key
        // throws instead of yielding false.
        val succeeded: Boolean = when (command) {
            "prepare" -> {
                if (extras != null) {
                    prepare(extras.getParcelable<AudioCollection>("collection")!!)
                    true
                } else {
                    false
                }
            }
            "initialize" -> {
                // Accepts null extras and falls back to a 1000 ms interval.
                applyProgressInterval(extras)
                true
            }
            "moveTrack" -> {
                moveTrack(
                    player,
                    extras!!.getString("collectionUniqueId")!!,
                    extras.getString("audioUniqueId")!!
                )
            }
            "skipPositionTo" -> {
                val deltaMilliseconds =
                    extras!!.getDouble("deltaMilliseconds")
                // The delta arrives as a double and is truncated toward zero, so -1500.9 becomes
                // -1500 ms.
                seekByDelta(player, deltaMilliseconds.toLong())
                true
            }
            "requestPlaybackStatus" -> {
                notifyPlaybackStatus()
                true
            }
            "updateDownloadStatus" -> {
                val collectionUniqueId =
                    extras!!.getString("collectionUniqueId")!!
                val audioUniqueId =
                    extras.getString("audioUniqueId")!!
                val downloadStatus =
                    extras.getString("downloadStatus")!!
                val audioUrl =
                    extras.getString("audioUrl")!!
                // Its result is the command's result: false when no collection is loaded or the
                // ids match no audio.
                updateDownloadStatus(collectionUniqueId, audioUniqueId, downloadStatus, audioUrl)
            }
            else -> {
                Log.w(TAG, "onCommand: unknown command $command")
                false
            }
        }
        // 成功時は-1、失敗時は0を返す
        if (succeeded) {
            cb?.send(Activity.RESULT_OK, null)
        } else {
            cb?.send(Activity.RESULT_CANCELED, null)
        }
        return succeeded
    }

    //endregion

    //region Player.Listener

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        delegate.onIsPlayingChanged(isPlaying)
        if (isPlaying) {
            // Progress is ticked only while audio actually plays; pausing, buffering or ending
            // stops the ticker.
            progressTicker.start()
        } else {
            progressTicker.stop()
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        Log.d(TAG, "onPositionDiscontinuity: reason: $reason")
        // Only seek discontinuities are passed to the ticker through onAutoTransition; other
        // reasons leave it alone.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            progressTicker.onAutoTransition()
        }

        // After an error the player sits idle, so a seek away from the failed position prepares it
        // again to retry loading.
        if (exoPlayer.playerError != null) {
            exoPlayer.prepare()
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        Log.d(
            TAG,
            "onMediaItemTransition: ${mediaItem?.mediaId}, reason: $reason, needsRefresh: $needsRefresh"
        )

        // Shifted before the refresh below, so updatePlayerQueue sees the item that was just left
        // as previousMediaItem.
        previousMediaItem = currentMediaItem
        currentMediaItem = mediaItem

        // A deferred queue rebuild runs now, since the item it had to skip is no longer the one
        // playing.
        if (needsRefresh) {
            updatePlayerQueue()
        }

        // Automatic and repeat transitions mean the previous track played to its end; seeks and
        // playlist edits are reported as queue changes instead, and other reasons report nothing.
        when (reason) {
            Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT,
            Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> {
                delegate.onTrackCompleted()
            }
            Player.MEDIA_ITEM_TRANSITION_REASON_SEEK,
            Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED -> {
                delegate.onQueueChanged()
            }
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        val isAvailable = exoPlayer.mediaItemCount > 0
        val uri = exoPlayer.currentMediaItem?.localConfiguration?.uri
        Log.d(
            TAG,
            "onPlaybackStateChanged: state: $state, isAvailable: $isAvailable, uri: $uri"
        )
        // Reaching the end of the last item produces no transition, so that completion is reported
        // here; isAvailable keeps an emptied player from reporting it.
        if (isAvailable && state == Player.STATE_ENDED) {
            delegate.onTrackCompleted()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.w(TAG, "onPlayerError", error)
        delegate.onError(error)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        delegate.onPlayWhenReadyChanged(playWhenReady)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        delegate.onPlaybackSpeedChanged(playbackParameters.speed)
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        delegate.onRepeatModeChanged()
    }

    //endregion

    //region Command implementations

    private fun prepare(collection: AudioCollection) {
        Log.d(TAG, "prepare: playbackState: ${exoPlayer.playbackState}, $collection")

        // A player that already has media is reset first, which also fires onReset before
        // onPrepared.
        if (exoPlayer.playbackState != Player.STATE_IDLE) {
            reset()
        }

        audioCollection = collection
        // Only downloaded audios enter the queue, keeping its indices aligned with
        // MediaDescriptionAdapter and moveTrack.
        playableMetadataItems = collection.audios.filter {
            it.downloadStatus == DownloadStatus.SUCCESSFUL
        }.map { audio ->
            audio.toMediaMetadata(collection)
        }

        exoPlayer.setMediaItems(playableMetadataItems.map { MediaItemConverter.toMediaItem(it) })
        exoPlayer.prepare()

        delegate.onPrepared()
    }

    private fun moveTrack(
        player: Player,
        collectionUniqueId: String,
        audioUniqueId: String
    ): Boolean {
        Log.d(TAG, "moveTrack: to $audioUniqueId")

        val audioCollection = this.audioCollection
        if (audioCollection == null) {
            Log.w(TAG, "moveTrack: audioCollection is null")
            return false
        }
        if (audioCollection.uniqueId != collectionUniqueId) {
            Log.w(
                TAG,
                "moveTrack: collectionUniqueId mismatch: ${audioCollection.uniqueId} != $collectionUniqueId"
            )
            return false
        }

        // The target index comes from the same downloaded-only filter that built the queue, so it
        // names the matching queue position. Example: audios A (successful), B (not), C
        // (successful) give queue [A, C], and moving to C seeks to index 1.
        val downloadedAudios = audioCollection.audios.filter {
            it.downloadStatus == DownloadStatus.SUCCESSFUL
        }
        val targetIndex = downloadedAudios.indexOfFirst { it.uniqueId == audioUniqueId }
        if (targetIndex == -1) {
            Log.w(TAG, "moveTrack: index not found: $audioUniqueId")
            return false
        }

        if (needsRefresh) {
            // MediaSession用のキューを更新してからトラックを移動する
            updatePlayerQueue()
        }

        // C.TIME_UNSET starts the target track at its default position.
        player.seekTo(targetIndex, C.TIME_UNSET)

        return true
    }

    private fun seekByDelta(player: Player, deltaMs: Long) {
        // Clamped to the duration when it is known: at 55000 ms with a +10000 delta on a 60000 ms
        // track, the target becomes 60000.
        var positionMs = player.currentPosition + deltaMs

        val durationMs = player.duration
        if (durationMs != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs)
        }

        // Example: at 3000 ms with delta -10000 and a previous track of 120 s, the seek lands at
        // 120000 - 10000 = 110000 ms. The previous track is looked up in the same downloaded-only
        // order as the queue, its duration is scaled from seconds, and a delta longer than that
        // track starts it at 0.
        if (positionMs < 0 && player.currentMediaItemIndex >= 1) {
            // シークした結果負の値になったらひとつ前のトラックにスキップして再生位置を調整する
            val previousMediaItemIndex = player.currentMediaItemIndex - 1

            val previousAudio = audioCollection!!.audios.filter { it.downloadStatus == DownloadStatus.SUCCESSFUL }[previousMediaItemIndex]
            val previousAudioDurationMs = previousAudio.duration.toLong() * 1_000
            val previousMediaItemPositionFromSkip = maxOf(
                previousAudioDurationMs - abs(deltaMs),
                0
            )

            player.seekTo(previousMediaItemIndex, previousMediaItemPositionFromSkip)

            return
        }

        // Reached when the target is not negative, or when it is negative on the first item.
        player.seekTo(player.currentMediaItemIndex, positionMs)
    }

    private fun applyProgressInterval(extras: Bundle?) {
        // The default applies both when extras is null and when the key is absent.
        setProgressInterval(extras?.getLong("playbackProgressInterval", 1_000L) ?: 1_000L)
    }

    private fun setProgressInterval(progressInterval: Long) {
        progressTicker.setInterval(progressInterval)
    }

    private fun notifyPlaybackStatus() {
        delegate.onStatusRequested()
    }

    //endregion

    fun release() {
        // reset runs before release so the ticker stops and the delegate hears onReset while the
        // player is still usable.
        reset()
        mediaSessionConnector.unregisterCustomCommandReceiver(this)
        exoPlayer.release()
    }

    /**
     * Snapshot for error reporting. The type entry is null for errors that are not
     * ExoPlaybackException, and cause is turned into text, so a missing cause becomes the string
     * null.
     */
    fun createErrorBundle(error: PlaybackException) = bundleOf(
        "message" to error.message,
        "code" to error.errorCode,
        "codeName" to error.errorCodeName,
        "cause" to error.cause.toString(),
        "type" to (error as? ExoPlaybackException)?.type,
        "collectionUniqueId" to audioCollection?.uniqueId,
        "audioUniqueId" to exoPlayer.currentMediaItem?.mediaId,
        "currentTime" to exoPlayer.currentPosition,
    )

    /**
     * Snapshot of the player for an event named by the caller. repeatMode is a reverse lookup in
     * RepeatModeMap and is null when no key maps to the player's mode; duration and currentTime
     * are both null while the duration is C.TIME_UNSET.
     */
    fun createEventBundle(eventName: String) = bundleOf(
        "name" to eventName,
        "payload" to bundleOf(
            "collectionUniqueId" to audioCollection?.uniqueId,
            "audioUniqueId" to exoPlayer.currentMediaItem?.mediaId,
            "isAvailable" to (exoPlayer.mediaItemCount > 0),
            "isPlaying" to exoPlayer.isPlaying,
            "isLoading" to exoPlayer.isLoading,
            "playbackRate" to exoPlayer.playbackParameters.speed,
            "repeatMode" to RepeatModeMap.repeatModes.entries.find {
                it.value == exoPlayer.repeatMode
            }?.key,
            "playWhenReady" to exoPlayer.playWhenReady,
            "duration" to exoPlayer.duration.let {
                if (it != C.TIME_UNSET) {
                    it
                } else null
            },
            "currentTime" to if (exoPlayer.duration != C.TIME_UNSET) {
                exoPlayer.currentPosition
            } else null,
            "eventTimestampMs" to System.currentTimeMillis(),
        )
    )

    private fun updateDownloadStatus(
        collectionUniqueId: String,
        audioUniqueId: String,
        downloadStatus: String,
        audioUrl: String
    ): Boolean {
        val uri = Uri.parse(audioUrl)
        Log.d(
            TAG,
            "updateDownloadStatus: $collectionUniqueId, $audioUniqueId, $downloadStatus, $uri"
        )

        val status = DownloadStatus.fromRawValue(downloadStatus)

        val audioCollection = this.audioCollection
        if (audioCollection == null) {
            Log.w(TAG, "updateDownloadStatus: audioCollection is null")
            return false
        }
        val audio = audioCollection.findAudio(collectionUniqueId, audioUniqueId)
        if (audio == null) {
            Log.w(
                TAG,
                "updateDownloadStatus: id mismatch: $collectionUniqueId, $audioUniqueId"
            )
            return false
        }

        // The audio inside audioCollection is changed in place, so the rebuild below sees its new
        // status and URL.
        audio.downloadStatus = status
        audio.audioUrl = uri

        updatePlayerQueue()

        return true
    }

    private fun updatePlayerQueue() {
        val audioCollection = this.audioCollection
        // Read before any change, so the item at the current index can be compared with what was
        // playing.
        val playingMediaItemId = exoPlayer.currentMediaItem?.mediaId
        Log.d(
            TAG,
            "updatePlayerQueue: $audioCollection, playing: $playingMediaItemId"
        )
        if (audioCollection == null) {
            Log.w(TAG, "updatePlayerQueue: audioCollection is null")
            return
        }

        // ＊downloadStatusが成功のものだけを抽出する
        playableMetadataItems = audioCollection.audios.filter {
            it.downloadStatus == DownloadStatus.SUCCESSFUL
        }.map { audio ->
            audio.toMediaMetadata(audioCollection)
        }

        val allNewItems = playableMetadataItems.map {
            MediaItemConverter.toMediaItem(it)
        }

        // Example: previous item B, and the item now at the current index is not the playing one;
        // if B sits at new index 2, the target becomes 3. If previousMediaItem is null or not in
        // the new list, indexOfFirst gives -1 and the target is 0.
        val indexToSeekTo = if (allNewItems.size > exoPlayer.currentMediaItemIndex
            && allNewItems[exoPlayer.currentMediaItemIndex].mediaId != playingMediaItemId
        ) {
            // 現在位置のMediaItemが変わっていたら、直前に再生していたMediaItemの次の位置にする
            val audioIndex = allNewItems.indexOfFirst {
                it.mediaId == previousMediaItem?.mediaId
            }

            audioIndex + 1
        } else {
            exoPlayer.currentMediaItemIndex
        }

        // Cleared before the edits; the playing-item branch sets it again when it has to skip.
        needsRefresh = false

        // While audio is playing, the queue is edited item by item so the current item keeps
        // playing unless it is no longer playable. A stopped player simply gets the whole list
        // replaced.
        if (exoPlayer.isPlaying) {
            val originalItemCount = exoPlayer.mediaItemCount
            val originalItems = (0 until originalItemCount).map { i -> exoPlayer.getMediaItemAt(i) }
            // Items that are no longer playable leave the queue first, so its indices match
            // allNewItems below.
            for (i in originalItemCount - 1 downTo 0) {
                if (allNewItems.none { it.mediaId == originalItems[i].mediaId }) exoPlayer.removeMediaItem(i)
            }
            // Walks the new list in order, inserting or replacing by index so the queue follows
            // the order of allNewItems.
            allNewItems.forEachIndexed { index, item ->
                // 既存のキューで同じmediaIdを持つもの(mediaIdは参照で比較する)
                val originalItem = originalItems.firstOrNull { it.mediaId === item.mediaId }

                if (originalItem != null && item == originalItem) {
                    // [1]metadataが既存のものと同一なのでスキップ
                    Log.d(
                        TAG,
                        "updatePlayerQueue: skip because unneeded ${item.mediaId}"
                    )
                } else if (item.mediaId == exoPlayer.currentMediaItem!!.mediaId) {
                    // [2]再生中なのでスキップ
                    Log.d(
                        TAG,
                        "updatePlayerQueue: skip because playing ${item.mediaId}"
                    )
                    needsRefresh = true
                } else {
                    if (originalItem != null) {
                        // ＊originalItem = nullのときは存在しないのでremoveできない
                        exoPlayer.removeMediaItem(index)
                    }
                    exoPlayer.addMediaItem(index, item)
                    Log.d(
                        TAG,
                        "updatePlayerQueue: updated ${item.mediaId}"
                    )
                }
            }
        } else {
            // An index past the end of a shrunken queue starts at its last item. An empty queue
            // keeps index 0, since -1 is C.INDEX_UNSET, which would keep the old position.
            exoPlayer.setMediaItems(allNewItems, minOf(indexToSeekTo, maxOf(allNewItems.lastIndex, 0)), C.TIME_UNSET)
        }
    }

    /**
     * Stops the ticker and playback, empties the queue and drops the collection. playWhenReady is
     * cleared so that a later prepare does not start playing on its own.
     */
    fun reset() {
        progressTicker.stop()
        exoPlayer.playWhenReady = false
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        audioCollection = null
        playableMetadataItems = listOf()
        delegate.onReset()
    }

    private inner class MediaDescriptionAdapter : TimelineQueueNavigator(mediaSession) {
        override fun getMediaDescription(
            player: Player,
            windowIndex: Int
        ): MediaDescriptionCompat {
            // windowIndex is a queue position used directly as an index into
            // playableMetadataItems, which prepare, updatePlayerQueue and reset set together with
            // the queue.
            return playableMetadataItems[windowIndex].description
        }
    }

    companion object {
        private const val TAG = "PlayerCore"
    }
}
