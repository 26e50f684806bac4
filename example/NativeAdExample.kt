// The app's part, played under Robolectric: loads one native ad and prints what the listener gets.
// Start the delivery server first (README); -DgetInfoUrl and -DappId change the defaults.
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeAdExample {
    @Test
    fun loadOneAd() {
        AdfurikunSdk.getInfoUrl = System.getProperty("getInfoUrl", "http://localhost:8000")
        // Set by either callback; the loop below stops on it or on the deadline.
        var answered = false
        val mediator = NativeAdMovieMediatorPassive()
        mediator.init(MovieMediatorCommon(System.getProperty("appId", "sample")))
        mediator.setAdfurikunNativeAdLoadListener(object : AdfurikunMovieNativeAdLoadListener {
            override fun onNativeAdLoadFinish(info: AdfurikunMovieNativeAdInfo, callbackInfo: String?) {
                println("Loaded from ${info.adNetworkKey}: ${info.content} (app id $callbackInfo)")
                answered = true
            }

            override fun onNativeAdLoadError(error: AdfurikunMovieError, callbackInfo: String?) {
                println("Load error: ${error.errorType} (app id $callbackInfo)")
                answered = true
            }
        })
        mediator.load()
        // A 10 s deadline in real time, so the example ends even if no callback ever comes.
        val end = System.currentTimeMillis() + 10_000
        while (!answered && System.currentTimeMillis() < end) {
            // The real sleep gives GetInfo's thread time for its HTTP request. idleFor then moves
            // the main-looper clock on by 10 ms and runs whatever is due on this thread, such as
            // GetInfo's posted answer and the loader's delayed reply.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }
}
