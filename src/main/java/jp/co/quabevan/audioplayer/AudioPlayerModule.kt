/*
 * Bridges audio playback to React Native JavaScript under the name "AudioPlayer". Most methods
 * pass through sendMediaEvent to a media controller held by the playback connector. They then
 * either call transport controls or send a named custom command with a bundle, and settle the JS
 * promise from the result. initialize connects the connector and registers a local broadcast
 * receiver for playback events, and onCatalystInstanceDestroy unregisters it.
 * retrieveAudioDurationMs is separate: it reads file metadata directly without the controller.
 */
package jp.co.quabevan.audioplayer

import android.app.Activity
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.support.v4.media.session.MediaControllerCompat
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import kj.PlaybackServiceConnector
import lj.CommandSender
import lj.PromiseHelper
import mj.PlaybackEventFilter
import mj.PlaybackEventReceiver
import util.RepeatModeMap

@Suppress("Unused")
class AudioPlayerModule(private val reactContext: ReactApplicationContext)
	: ReactContextBaseJavaModule(reactContext) {
	/**
	 * lateinit and set only in initialize, so a bridge method that reaches sendMediaEvent before
	 * initialize throws UninitializedPropertyAccessException.
	 */
	private lateinit var playbackServiceConnector: PlaybackServiceConnector
	/**
	 * Nullable so teardown can unregister it and then clear it.
	 */
	private var eventReceiver: PlaybackEventReceiver? = null

	override fun getName(): String {
		return "AudioPlayer"
	}

	override fun initialize() {
		super.initialize()

		playbackServiceConnector = PlaybackServiceConnector(reactContext)
		playbackServiceConnector.connect()
		eventReceiver = PlaybackEventReceiver(reactContext).also {
			LocalBroadcastManager.getInstance(reactContext).registerReceiver(it, PlaybackEventFilter.create())
		}
	}

	override fun onCatalystInstanceDestroy() {
		super.onCatalystInstanceDestroy()

		// The null check together with the reset below means a second destroy call does not
		// unregister twice.
		eventReceiver?.also {
			LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(it)
			eventReceiver = null
		}
	}

	/**
	 * Rejects only when withController returns false. Otherwise the block alone must resolve or
	 * reject the promise, because nothing here settles it.
	 */
	private fun sendMediaEvent(promise: Promise, block: (MediaControllerCompat) -> Unit) {
		if (!playbackServiceConnector.withController(block)) {
			promise.reject("E_PLAYER_UNAVAILABLE", "MediaBrowser not connected.")
		}
	}

	@ReactMethod
	fun init(config: ReadableMap, promise: Promise) {
		// JS numbers arrive as doubles and toLong truncates, so 500.7 becomes 500. The result code
		// is ignored, and the promise resolves whatever the service answers.
		sendMediaEvent(promise) { controller ->
			CommandSender.send(
				controller, "initialize",
				bundleOf(
					"playbackProgressInterval" to config
						.getDouble("playbackProgressInterval")
						.toLong()
				)
			) { _, _ -> PromiseHelper.resolve(promise) }
		}
	}

	@ReactMethod
	@Throws(Exception::class)
	fun prepare(rawCollection: ReadableMap, promise: Promise) {
		// Parsing runs before the controller is reached, so an exception from it propagates out of
		// prepare instead of rejecting the promise.
		val parsedCollection = AudioCollection.fromReadableMap(rawCollection)

		sendMediaEvent(promise) { controller ->
			CommandSender.send(
				controller, "prepare",
				bundleOf("collection" to parsedCollection)
			) { code, _ ->
				when (code) {
					// Only RESULT_OK resolves, and any other code rejects. The custom-command
					// methods below follow the same pattern.
					Activity.RESULT_OK -> PromiseHelper.resolve(promise)
					else -> promise.reject("E_REJECT_COMMAND", "prepare command rejected.")
				}
			}
		}
	}

	@ReactMethod
	fun updateDownloadStatus(
		collectionUniqueId: String,
		audioUniqueId: String,
		downloadStatus: String,
		audioUrl: String,
		promise: Promise
	) {
		sendMediaEvent(promise) { controller ->
			CommandSender.send(
				controller, "updateDownloadStatus",
				bundleOf(
					"collectionUniqueId" to collectionUniqueId,
					"audioUniqueId" to audioUniqueId,
					"downloadStatus" to downloadStatus,
					"audioUrl" to audioUrl
				)
			) { code, _ ->
				when (code) {
					Activity.RESULT_OK -> PromiseHelper.resolve(promise)
					else -> promise.reject("E_REJECT_COMMAND", "updateDownloadStatus command rejected.")
				}
			}
		}
	}

	@ReactMethod
	fun moveTrack(collectionUniqueId: String, audioUniqueId: String, promise: Promise) {
		sendMediaEvent(promise) { controller ->
			CommandSender.send(
				controller, "moveTrack",
				bundleOf(
					"collectionUniqueId" to collectionUniqueId,
					"audioUniqueId" to audioUniqueId
				)
			) { code, _ ->
				when (code) {
					Activity.RESULT_OK -> PromiseHelper.resolve(promise)
					else -> promise.reject("E_REJECT_COMMAND", "moveTrack command rejected.")
				}
			}
		}
	}

	@ReactMethod
	fun play(promise: Promise) {
		sendMediaEvent(promise) { controller ->
			controller.transportControls.play()
			// Resolves as soon as the transport call returns, without waiting for the player to
			// act on it. The same applies to pause, stop, skip, seek and rate.
			PromiseHelper.resolve(promise)
		}
	}

	@ReactMethod
	fun pause(promise: Promise) {
		sendMediaEvent(promise) { controller ->
			controller.transportControls.pause()
			PromiseHelper.resolve(promise)
		}
	}

	@ReactMethod
	fun stop(promise: Promise) {
		sendMediaEvent(promise) { controller ->
			controller.transportControls.stop()
			PromiseHelper.resolve(promise)
		}
	}

	@ReactMethod
	fun movePreviousTrack(promise: Promise) {
		sendMediaEvent(promise) { controller ->
			controller.transportControls.skipToPrevious()
			PromiseHelper.resolve(promise)
		}
	}

	@ReactMethod
	fun moveNextTrack(promise: Promise) {
		sendMediaEvent(promise) { controller ->
			controller.transportControls.skipToNext()
			PromiseHelper.resolve(promise)
		}
	}

	@ReactMethod
	fun setRepeatMode(mode: String, promise: Promise) {
		// An unmapped string such as "shuffle" is rejected with E_UNKNOWN_COMMAND, and the
		// controller is never contacted.
		val nativeRepeatMode = RepeatModeMap.repeatModes[mode]

		if (nativeRepeatMode != null) {
			sendMediaEvent(promise) { controller ->
				controller.transportControls.setRepeatMode(nativeRepeatMode)
				PromiseHelper.resolve(promise)
			}
		} else {
			promise.reject("E_UNKNOWN_COMMAND", "Unknown repeatMode: $mode")
		}
	}

	@ReactMethod
	fun changePositionTo(milliseconds: Double, promise: Promise) {
		sendMediaEvent(promise) { controller ->
			controller.transportControls.seekTo(milliseconds.toLong())
			PromiseHelper.resolve(promise)
		}
	}

	@ReactMethod
	fun skipPositionTo(deltaMilliseconds: Double, promise: Promise) {
		sendMediaEvent(promise) { controller ->
			CommandSender.send(
				controller, "skipPositionTo",
				bundleOf("deltaMilliseconds" to deltaMilliseconds)
			) { code, _ ->
				when (code) {
					Activity.RESULT_OK -> PromiseHelper.resolve(promise)
					else -> promise.reject("E_REJECT_COMMAND", "skipPositionTo command rejected.")
				}
			}
		}
	}

	@ReactMethod
	fun setPlaybackRate(rate: Double, promise: Promise) {
		sendMediaEvent(promise) { controller ->
			controller.transportControls.setPlaybackSpeed(rate.toFloat())
			PromiseHelper.resolve(promise)
		}
	}

	@ReactMethod
	fun requestPlaybackStatus(promise: Promise) {
		sendMediaEvent(promise) { controller ->
			CommandSender.send(controller, "requestPlaybackStatus", null) { code, _ ->
				when (code) {
					Activity.RESULT_OK -> PromiseHelper.resolve(promise)
					else -> promise.reject("E_REJECT_COMMAND", "requestPlaybackStatus command rejected.")
				}
			}
		}
	}

	@ReactMethod
	fun retrieveAudioDurationMs(audioPath: String, promise: Promise) {
		val retriever = MediaMetadataRetriever()
		try {
			retriever.setDataSource(reactContext, Uri.parse(audioPath))

			// A missing duration key gives null, which becomes 0. A non-numeric value makes toInt
			// throw NumberFormatException, which lands in the "unknown" branch below.
			val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0
			promise.resolve(duration)
		} catch (ex: Exception) {
			val cause =  when {
				// setDataSource throws IllegalArgumentException for an unusable URI and
				// SecurityException when access is denied. These map to the two specific messages.
				ex is IllegalArgumentException -> "audioPath is invalid or file is not exist"
				ex is SecurityException -> "audioPath access forbidden"
				else -> "unknown"
			}
			promise.reject("E_REJECT_COMMAND", "Failed to retrieve media metadata ($cause)", ex)
		} finally {
			// Runs on both success and failure so the native retriever is always released.
			retriever.release()
		}
	}
}
