// Stand-in for ad network 6019's SDK, which can't be had here: it fills any non-blank ad unit with
// an ad made from the unit id and answers no-fill for a blank one, on the main thread after latencyMillis.
package adnetwork6019

import android.os.Bundle
import android.os.Handler
import android.os.Looper

class NativeAdLoader(private val adUnitId: String) {

    fun load(extras: Bundle?, onAd: (String) -> Unit, onNoFill: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({
            if (adUnitId.isBlank()) onNoFill() else onAd("Native ad of unit $adUnitId")
        }, latencyMillis)
    }

    companion object {
        var latencyMillis = 500L
    }
}
