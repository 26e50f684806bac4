/*
 * Drives network 6019's NativeAdLoader. start builds a loader for the entry's ad unit, using an
 * empty id when none is given. preload asks the loader for an ad and passes the result to the
 * listener as an ad info or as a NO_AD error.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import adnetwork6019.NativeAdLoader
import android.os.Bundle

/** The worker of ad network 6019. */
class NativeAdWorker_6019 : NativeAdWorker("6019") {
    private var customEventsBundle: Bundle? = null
    private var loader: NativeAdLoader? = null
    private var prepared = false

    fun setAddCustomEventsBundle(bundle: Bundle?) {
        customEventsBundle = bundle
    }

    /**
     * Enabled only when the loader class is on the classpath.
     */
    override fun isEnable() = try {
        Class.forName("adnetwork6019.NativeAdLoader")
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    override fun start() {
        loader = NativeAdLoader(detail?.adUnitId.orEmpty())
    }

    override fun preload() {
        // Cleared first, so each new preload reads as not prepared until its ad arrives. A no-fill
        // leaves it false, and without start the loader is null and no callback ever comes.
        prepared = false
        loader?.load(customEventsBundle, onAd = { content ->
            prepared = true
            listener?.onLoadSuccess(AdfurikunMovieNativeAdInfo(adNetworkKey, content))
        }, onNoFill = {
            listener?.onLoadFail(adNetworkKey,
                    AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD))
        })
    }

    override fun isPrepared() = prepared
}
