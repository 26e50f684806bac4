/*
 * Caches a placement's delivery info, fetches it through GetInfo when it is absent, retries the
 * fetch after a delay on request, and logs the tracking events. getAdInfo returns null while a
 * fetch is under way, so the caller has to wait for its listener. postGetInfoRetry reuses the
 * listener stored by setGetInfoListener, which must therefore be set first.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

/** A placement's base mediator: keeps its delivery info and sends its tracking events. */
class MovieMediatorCommon(val appId: String) {
    var mAdCustomEvent: Bundle? = null
    var mGetInfoRetryCount = 0
    private var adInfo: AdInfo? = null
    private var getInfoListener: GetInfo.GetInfoListener? = null
    private val adnwReadyInfoMap = HashMap<String, Long>()

    fun setGetInfoListener(listener: GetInfo.GetInfoListener?) {
        getInfoListener = listener
    }

    /** The last delivery info; without one, a GetInfo is started and null returned meanwhile. */
    fun getAdInfo(listener: GetInfo.GetInfoListener?): AdInfo? {
        // Each call made while the cache is empty starts another GetInfo.
        if (adInfo == null) requestAdInfo(listener)
        return adInfo
    }

    val isGetInfoRetryLeft: Boolean
        get() = mGetInfoRetryCount < GET_INFO_RETRY_MAX

    /**
     * GET_INFO_RETRY_MAX is 3, so counts 0, 1 and 2 each schedule a request 3000 ms later, and at
     * count 3 nothing is scheduled; nothing in this class resets the count. The cached info,
     * possibly null, is returned at once.
     */
    fun postGetInfoRetry(): AdInfo? {
        if (isGetInfoRetryLeft) {
            mGetInfoRetryCount++
            AdfurikunSdk.mainThreadHandler?.postDelayed(
                    { requestAdInfo(getInfoListener) }, GET_INFO_RETRY_DELAY)
        }
        return adInfo
    }

    private fun requestAdInfo(listener: GetInfo.GetInfoListener?) {
        GetInfo(appId, object : GetInfo.GetInfoListener {
            override fun updateSuccess(info: AdInfo?) {
                // The info is cached before it is forwarded, so a listener that calls getAdInfo
                // sees it.
                adInfo = info
                listener?.updateSuccess(info)
            }

            override fun updateFail(errorCode: Int, message: String?, e: Exception?) {
                listener?.updateFail(errorCode, message, e)
            }
        }).start()
    }

    fun sendEventAdLookup(worker: NativeAdWorker, lookupInfo: String) {
        LogUtil.detail("adfurikun", "イベント送信 Lookup: ${worker.adNetworkKey} $lookupInfo")
    }

    fun sendLoadError(adNetworkKey: String, errorMessage: String) {
        LogUtil.detail_i("adfurikun", "イベント送信 LoadError: $adNetworkKey $errorMessage")
    }

    fun sendEventAdReady(adNetworkKey: String) {
        // Keeps the time of the latest AdReady for each network; a repeated key overwrites the
        // earlier time.
        adnwReadyInfoMap[adNetworkKey] = System.currentTimeMillis()
        LogUtil.detail("adfurikun", "イベント送信 AdReady: $adNetworkKey")
    }

    fun clearAdnwReadyInfoMap() {
        adnwReadyInfoMap.clear()
    }

    companion object {
        private const val GET_INFO_RETRY_MAX = 3
        private const val GET_INFO_RETRY_DELAY = 3000L
    }
}
