/*
 * Wraps MediaControllerCompat.sendCommand so that the session's reply reaches a Kotlin lambda.
 */
package lj

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.session.MediaControllerCompat

object CommandSender {
    /**
     * Sends a custom command to the session; its result arrives on the main looper.
     */
    fun send(
        controller: MediaControllerCompat,
        command: String,
        extras: Bundle?,
        onResult: (resultCode: Int, resultData: Bundle?) -> Unit
    ) {
        // onResult receives the code and data exactly as the session sends them back. extras may
        // be null.
        controller.sendCommand(command, extras, object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                onResult(resultCode, resultData)
            }
        })
    }
}
