/*
 * Resolves a promise with null, which JS receives as a null result.
 */
package lj

import com.facebook.react.bridge.Promise

object PromiseHelper {
    fun resolve(promise: Promise) {
        promise.resolve(null)
    }
}
