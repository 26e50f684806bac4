/*
 * Runs the passive native mediator under Robolectric against a local HTTP server that serves a
 * delivery-info document built for each test. JUnit creates a new instance per test, so each test
 * gets its own server on a free port and its own mediator. start points the SDK at that server,
 * records every answer as a string, and loads. runUntil then drives the loopers until the expected
 * answers are in.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import adnetwork6019.NativeAdLoader
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeAdMovieMediatorPassiveTest {
    private var document = ""
    private var failuresLeft = 0
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/app.json") { exchange ->
            val body = document.toByteArray()
            // This is a post-decrement. With failuresLeft 1, the first request sees 1 and gets a
            // 500; the second sees 0 and gets the document.
            if (failuresLeft-- > 0) {
                exchange.sendResponseHeaders(500, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }
    private val mediator = NativeAdMovieMediatorPassive()
    private val answers = mutableListOf<String>()

    @After
    fun tearDown() {
        server.stop(0)
        // latencyMillis lives in a companion object shared by all tests, so a test that raises it
        // must have it restored.
        NativeAdLoader.latencyMillis = 500
    }

    private fun start(details: String, adnwTimeout: Int = 5) {
        AdfurikunSdk.getInfoUrl = "http://localhost:${server.address.port}"
        document = """{"adnwTimeout":$adnwTimeout,"adInfoDetailArray":[$details]}"""
        mediator.init(MovieMediatorCommon("app"))
        mediator.setAdfurikunNativeAdLoadListener(object : AdfurikunMovieNativeAdLoadListener {
            override fun onNativeAdLoadFinish(info: AdfurikunMovieNativeAdInfo, callbackInfo: String?) {
                answers += "${info.adNetworkKey} ${info.content} $callbackInfo"
            }

            override fun onNativeAdLoadError(error: AdfurikunMovieError, callbackInfo: String?) {
                answers += "${error.errorType} $callbackInfo"
            }
        })
        mediator.load()
    }

    /** Moves the clock on by up to 30 s, with short real waits for GetInfo's thread. */
    private fun runUntil(done: () -> Boolean) {
        repeat(300) {
            // done is checked before each round, so a condition that is already true returns
            // without moving the clock.
            if (done()) return
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The mediator's work looper is idled as well, so tasks posted to workHandler are run
            // in every round too.
            shadowOf(mediator.workHandler!!.looper).idle()
        }
    }

    /**
     * The expected answer: key 6019, NativeAdLoader's content for unit u1, and callbackInfo "app"
     * taken from the app id.
     */
    private val ad = "6019 Native ad of unit u1 app"

    @Test
    fun loadSkipsNetworkWithoutWorkerAndAnswersTheAd() {
        // Key 1234 has no NativeAdWorker_1234, so only the 6019 entry can answer.
        start("""{"adNetworkKey":"1234"},{"adNetworkKey":"6019","adUnitId":"u1"}""")
        runUntil { answers.isNotEmpty() }
        assertEquals(listOf(ad), answers)
    }

    private fun assertNoAdThenLoadAccepted(details: String) {
        start(details)
        runUntil { answers.isNotEmpty() }
        // A second NO_AD is expected here rather than LOADING, which shows that a new load is
        // accepted after the first one ended.
        mediator.load()
        runUntil { answers.size > 1 }
        assertEquals(listOf("NO_AD app", "NO_AD app"), answers)
    }

    @Test
    fun everyNetworkFailingAnswersNoAdAndLaterLoadIsAccepted() =
            assertNoAdThenLoadAccepted("""{"adNetworkKey":"6019","adUnitId":""}""")

    @Test
    fun emptyNetworkListAnswersNoAdAndLaterLoadIsAccepted() = assertNoAdThenLoadAccepted("")

    @Test
    fun networkSlowerThanTimeoutIsGivenUp() {
        // The loader takes 10 s against an adnwTimeout of 2 s. The ad would still arrive within
        // runUntil's 30 s, yet only NO_AD is expected.
        NativeAdLoader.latencyMillis = 10_000
        start("""{"adNetworkKey":"6019","adUnitId":"u1"}""", adnwTimeout = 2)
        runUntil { answers.isNotEmpty() }
        assertEquals(listOf("NO_AD app"), answers)
    }

    @Test
    fun secondLoadWhileLoadingAnswersLoadingAndFirstFinishes() {
        start("""{"adNetworkKey":"6019","adUnitId":"u1"}""")
        // The second load comes before GetInfo can answer, so LOADING is expected first and the
        // first load's ad after it.
        mediator.load()
        runUntil { answers.size > 1 }
        assertEquals(listOf("LOADING app", ad), answers)
    }

    @Test
    fun setAdInfoCreatesUpToPreInitNumWorkersThatCouldBeCreated() {
        fun preInit(num: Int): Set<String> {
            mediator.setAdInfo(AdInfo(JSONObject("""{"preInitNum":$num,"adInfoDetailArray":
                    [{"adNetworkKey":"9999"},{"adNetworkKey":"6019"}]}""")))
            shadowOf(Looper.getMainLooper()).idle()
            return mediator.workerMap.keys
        }
        // With preInitNum 1, the 9999 entry has no worker class and is expected not to use up the
        // count, so 6019 is created. With preInitNum 0, the map is expected to be empty.
        assertEquals(setOf("6019"), preInit(1))
        assertEquals(emptySet<String>(), preInit(0))
    }

    @Test
    fun failedGetInfoIsRetriedAndLoadCompletes() {
        failuresLeft = 1
        start("""{"adNetworkKey":"6019","adUnitId":"u1"}""")
        runUntil { answers.isNotEmpty() }
        assertEquals(listOf(ad), answers)
    }

    @Test
    fun getInfoFailingPastRetriesAnswersNoAdAndLaterLoadIsAccepted() {
        // Four 500 replies are more than a first request plus the three retries GET_INFO_RETRY_MAX
        // allows, so the first load is expected to end in NO_AD.
        failuresLeft = 4
        assertNoAdThenLoadAccepted("")
    }

    @Test
    fun noCallbackAfterDestroy() {
        start("""{"adNetworkKey":"6019","adUnitId":"u1"}""")
        mediator.destroy()
        // The condition is never true, so all 300 rounds run and any late callback would be
        // recorded.
        runUntil { false }
        assertEquals(emptyList<String>(), answers)
    }
}
