/*
 * Declares the app's two load callbacks; the tests expect exactly one of them per load call.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/** Implemented by the app; callbackInfo is the app id of the placement that answered. */
interface AdfurikunMovieNativeAdLoadListener {
    fun onNativeAdLoadFinish(info: AdfurikunMovieNativeAdInfo, callbackInfo: String?)
    fun onNativeAdLoadError(error: AdfurikunMovieError, callbackInfo: String?)
}
