/*
 * Keeps a mediator's load state: the current delivery info, the workers created so far, the
 * workers asked in the running load, and counters for the load's progress. attach stores the
 * placement and starts a new HandlerThread whose Handler becomes workHandler, so it must run
 * before anything is posted there. resetState zeroes the counters and supplies a fresh, empty list
 * of asked workers.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread

/** Load state shared by the mediators; workHandler runs on a thread of the mediator's own. */
open class MediatorCommon {
    var baseMediator: MovieMediatorCommon? = null
    var workHandler: Handler? = null
    var currentAdInfo: AdInfo? = null
    var currentWorker: NativeAdWorker? = null
    /**
     * Keyed by adNetworkKey; the test reads these keys to see which workers setAdInfo created.
     */
    val workerMap = HashMap<String, NativeAdWorker>()
    var loadingWorkers: MutableList<NativeAdWorker>? = null
    var isLoading = false
    var loadingIndex = 0
    var waitCount = 0
    var timeoutSeconds = 5
    var preInitNum = 0
    var loadStartTime = 0L

    /** The networks asked during this load, handed to the no-fill event. */
    val noFillReason: String
        get() = "asked: " + loadingWorkers?.joinToString { it.adNetworkKey }

    /** Seconds since the load started, handed to the lookup event. */
    val lookupInfo: String
        get() = "${System.currentTimeMillis() / 1000 - loadStartTime}sec"

    /** The placement's app id, for the app's listener. */
    val callbackInfo: String?
        get() = baseMediator?.appId

    fun attach(mediator: MovieMediatorCommon?) {
        baseMediator = mediator
        val thread = HandlerThread("adfurikun-work").apply { start() }
        workHandler = Handler(thread.looper)
    }

    fun resetState() {
        loadingIndex = 0
        waitCount = 0
        currentWorker = null
        loadingWorkers = ArrayList()
    }

    fun shouldApplyAdInfo(info: AdInfo?): Boolean {
        // A null info is refused, and the previous currentAdInfo stays in place.
        info ?: return false
        currentAdInfo = info
        return true
    }

    fun extractDetails(info: AdInfo?): List<AdInfoDetail>? = info?.adInfoDetailArray
}
