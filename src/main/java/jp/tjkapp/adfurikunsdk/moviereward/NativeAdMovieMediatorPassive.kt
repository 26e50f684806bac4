/*
 * Loads one native ad by walking the ad-network entries of the current AdInfo in order, creating
 * or reusing a worker for each entry and polling it until it is prepared, times out or fails.
 * load() marks the mediator busy and passes AdInfo to applyAdInfo, which resets state, cancels
 * pending tasks and posts setupWorkerTask to the main thread. That task creates the next worker
 * and hands off to checkPrepareTask on workHandler, which posts setupWorkerTask again to move on.
 * Worker callbacks end the load on success or skip to the next entry on failure, and both notify
 * paths clear workerMap and remove this mediator from NativeLoadingConcurrentHandler's queue.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class NativeAdMovieMediatorPassive : MediatorCommon() {

    private var loadListener: AdfurikunMovieNativeAdLoadListener? = null

    /**
     * Each run consumes the entry at loadingIndex. If creation fails it reposts itself, so entries
     * that cannot be created are skipped; with three entries where the first two fail, the third
     * run reaches index 2. Once the index passes the end, isLoading is cleared and a no-fill event
     * precedes NO_AD.
     */
    private val setupWorkerTask: Runnable = object : Runnable {
        override fun run() {
            // The previous entry's worker is dropped before the next entry is chosen.
            currentWorker = null
            val info = currentAdInfo
            if (info != null) {
                val details = info.adInfoDetailArray
                when {
                    // An empty list reports NO_AD without the no-fill event and ends the load.
                    details.isEmpty() -> {
                        isLoading = false
                        notifyLoadError(AdfurikunMovieError.MovieErrorType.NO_AD)
                        return
                    }
                    loadingIndex >= details.size -> {
                        isLoading = false
                        AdfurikunEventTracker.sendAdNoFill(baseMediator, noFillReason)
                        notifyLoadError(AdfurikunMovieError.MovieErrorType.NO_AD)
                        return
                    }
                    else -> {
                        val detail = details[loadingIndex]
                        val created = tryCreateWorker(detail, false, true)
                        // the index advances whether or not the worker could be created
                        loadingIndex++
                        if (created) {
                            scheduleCheckPrepare()
                            return
                        }
                        LogUtil.detail("adfurikun", "次のアドネットワーク作成をリクエスト")
                        // post returns a Boolean, so this comparison holds whenever the main
                        // handler exists; only a missing handler falls through to NO_AD.
                        if (AdfurikunSdk.mainThreadHandler?.post(this) != null) {
                            return
                        }
                    }
                }
            }
            // Reached when currentAdInfo is null or there is no main handler.
            notifyLoadError(AdfurikunMovieError.MovieErrorType.NO_AD)
        }
    }

    /**
     * Runs on workHandler about once a second while a worker loads, sending a lookup event on
     * every run.
     */
    private val checkPrepareTask: Runnable = object : Runnable {
        override fun run() {
            val worker = currentWorker
            if (worker == null) {
                AdfurikunSdk.mainThreadHandler?.post(setupWorkerTask)
                return
            }

            baseMediator?.sendEventAdLookup(worker, lookupInfo)

            // Polling stops here, but the load is not finished here; that is left to the worker
            // listener's onLoadSuccess.
            if (worker.isPrepared() && isLoading) {
                cancelPendingTasks()
                waitCount = 0
                return
            }

            // With timeoutSeconds 5, runs seeing waitCount 0 to 4 repost themselves and the sixth
            // run sees 5 >= 5, so after about five seconds the worker is abandoned; a load error
            // is sent only if it is still unprepared.
            if (timeoutSeconds <= waitCount) {
                waitCount = 0
                LogUtil.detail("adfurikun", "次のアドネットワーク作成をリクエスト")
                baseMediator?.let { mediator ->
                    if (!worker.isPrepared()) {
                        mediator.sendLoadError(worker.adNetworkKey,
                                errorMessage = String.format("%ssec timeout", timeoutSeconds))
                    }
                }
                AdfurikunSdk.mainThreadHandler?.post(setupWorkerTask)
                return
            }

            waitCount++
            val posted = workHandler?.postDelayed(this, 1000L)
            // Without workHandler polling cannot continue, so the load moves to the next entry.
            if (posted == null) {
                AdfurikunSdk.mainThreadHandler?.post(setupWorkerTask)
            }
        }
    }

    /**
     * Returns true when a worker for the entry exists and, in preload mode, has started
     * preloading. isSkipActive refuses keys already in workerMap; isPreload reuses an existing
     * worker instead of creating one. New workers get the shared listener, are initialised and
     * started, and are stored under their key, replacing any earlier one.
     */
    internal fun tryCreateWorker(
            detail: AdInfoDetail?,
            isSkipActive: Boolean,
            isPreload: Boolean
    ): Boolean {
        detail ?: return false
        val key = detail.adNetworkKey

        if (isSkipActive && workerMap.containsKey(key)) {
            return false
        }
        if (isPreload && workerMap.containsKey(key)) {
            workerMap[key]?.let { worker ->
                worker.preload()
                loadingWorkers?.add(worker)
                currentWorker = worker
                return true
            }
        }

        LogUtil.debug_w("adfurikun", "作成対象: $key")

        // Key "6999" is only created once AdfurikunSdk.isApaSettingSuccess() reports true.
        if ("6999" == key && !AdfurikunSdk.isApaSettingSuccess()) {
            return false
        }

        val worker = NativeAdWorker.createWorker(key)
        if (worker == null || !worker.isEnable()) {
            LogUtil.detail_i("adfurikun", "作成できない: $key")
            return false
        }

        worker.setWorkerListener(getWorkerListener())
        worker.init(detail, baseMediator)

        (worker as? NativeAdWorker_6019)?.setAddCustomEventsBundle(
                baseMediator?.mAdCustomEvent)

        worker.start()

        // Pre-init workers are started but not preloaded and do not become currentWorker.
        if (isPreload) {
            worker.preload()
            currentWorker = worker
            loadingWorkers?.add(worker)
        }

        workerMap[key] = worker
        LogUtil.detail_i("adfurikun", "作成した: $key")
        return true
    }

    private val getInfoListener = object : GetInfo.GetInfoListener {
        override fun updateSuccess(info: AdInfo?) {
            baseMediator?.mGetInfoRetryCount = 0
            applyAdInfo(info)
        }

        override fun updateFail(errorCode: Int, message: String?, e: Exception?) {
            LogUtil.detail_i("adfurikun", "配信情報がありません。$message")
            // Read before postGetInfoRetry runs, so it reflects the state prior to this retry; a
            // null baseMediator counts as having retries left.
            val retryLeft = baseMediator?.isGetInfoRetryLeft != false
            // The retry may return null, in which case nothing is loaded; with no retry left, the
            // load ends with NO_AD.
            if (baseMediator?.postGetInfoRetry()?.let { applyAdInfo(it) } == null && !retryLeft) {
                isLoading = false
                notifyLoadError(AdfurikunMovieError.MovieErrorType.NO_AD)
            }
        }
    }

    /**
     * With null info only the reset and cancellation happen, and no worker task is posted.
     */
    private fun applyAdInfo(info: AdInfo?) {
        resetState()
        cancelPendingTasks()
        if (info != null) {
            // Start time is kept in whole seconds.
            loadStartTime = System.currentTimeMillis() / 1000
            setAdInfo(info)
            AdfurikunSdk.mainThreadHandler?.post(setupWorkerTask)
        }
    }

    private var workerListener: NativeAdWorker.WorkerListener? = null

    /**
     * Creates up to preInitNum workers ahead of loading, in entry order. With preInitNum 2 and
     * four entries where the first cannot be created, entries 1 and 2 are created and the loop
     * stops before entry 3.
     */
    private fun preInitWorkers() {
        workerMap.clear()
        val info = currentAdInfo ?: return

        preInitNum = info.preInitNum

        val detailNum = info.adInfoDetailArray.size
        if (detailNum > 0) {
            AdfurikunSdk.mainThreadHandler?.post {
                // create up to preInitNum workers ahead of loading
                var createdNum = 0
                for (index in 0 until detailNum) {
                    if (createdNum >= preInitNum) break
                    if (tryCreateWorker(info.adInfoDetailArray[index], true, false)) {
                        createdNum++
                    }
                }
            }
        }
    }

    /**
     * Removes both tasks from their own handlers, so no setup or polling run fires after this.
     */
    private fun cancelPendingTasks() {
        AdfurikunSdk.mainThreadHandler?.removeCallbacks(setupWorkerTask)
        workHandler?.removeCallbacks(checkPrepareTask)
    }

    private fun scheduleCheckPrepare() {
        workHandler?.post(checkPrepareTask)
    }

    /**
     * Created once and shared by every worker until destroy clears it.
     */
    private fun getWorkerListener(): NativeAdWorker.WorkerListener? {
        if (workerListener == null) {
            workerListener = object : NativeAdWorker.WorkerListener {
                override fun onLoadSuccess(info: AdfurikunMovieNativeAdInfo?) {
                    // Success reported after the load has ended is ignored.
                    if (info == null || !isLoading) return
                    cancelPendingTasks()
                    baseMediator?.let {
                        it.sendEventAdReady(info.adNetworkKey)
                        AdfurikunEventTracker.sendAdFill(it)
                        it.clearAdnwReadyInfoMap()
                    }
                    isLoading = false
                    notifyLoadFinish(info)
                }

                override fun onLoadFail(key: String?, error: AdfurikunMovieError?) {
                    val worker = currentWorker ?: return
                    // Only the worker currently being polled can trigger a skip, so a late failure
                    // from an abandoned worker does not advance loadingIndex.
                    if (!isLoading || worker.adNetworkKey != key) return
                    cancelPendingTasks()
                    AdfurikunSdk.mainThreadHandler?.post(setupWorkerTask)
                }
            }
        }
        return workerListener
    }

    fun destroy() {
        LogUtil.detail_i("adfurikun", "メディエータ破棄: Load")
        cancelPendingTasks()
        workerMap.clear()
        workerListener = null
        loadListener = null
    }

    /**
     * Registers getInfoListener so that ad-info updates and failures from the mediator reach
     * applyAdInfo.
     */
    fun init(mediator: MovieMediatorCommon?) {
        super.attach(mediator)
        baseMediator?.setGetInfoListener(getInfoListener)
    }

    fun load() {
        // A second load while one is running is rejected with LOADING.
        if (isLoading) {
            notifyLoadError(AdfurikunMovieError.MovieErrorType.LOADING)
            return
        }
        isLoading = true
        // getInfoListener is passed along so the info update can also arrive later through it.
        applyAdInfo(baseMediator?.getAdInfo(getInfoListener))
    }

    /**
     * Only applies when shouldApplyAdInfo accepts it. The timeout is taken from currentAdInfo, not
     * from the argument, and the detail list is replaced only when extractDetails returns
     * non-null.
     */
    fun setAdInfo(info: AdInfo?) {
        if (shouldApplyAdInfo(info)) {
            currentAdInfo?.let { current ->
                timeoutSeconds = current.adnwTimeout
                extractDetails(info)?.let { current.adInfoDetailArray = it }
            }
            preInitWorkers()
        }
    }

    fun setAdfurikunNativeAdLoadListener(listener: AdfurikunMovieNativeAdLoadListener?) {
        loadListener = listener
    }

    /**
     * The error callback is posted to the main thread and reads loadListener when it runs, so a
     * listener cleared by destroy before then receives nothing.
     */
    private fun notifyLoadError(errorType: AdfurikunMovieError.MovieErrorType) {
        NativeLoadingConcurrentHandler.removeQueue(baseMediator)
        AdfurikunSdk.mainThreadHandler?.post(object : Runnable {
            override fun run() {
                loadListener?.onNativeAdLoadError(
                        AdfurikunMovieError(errorType), callbackInfo)
            }
        })
        workerMap.clear()
    }

    /**
     * Unlike the error path, the finish callback runs directly on the calling thread.
     */
    private fun notifyLoadFinish(info: AdfurikunMovieNativeAdInfo) {
        NativeLoadingConcurrentHandler.removeQueue(baseMediator)
        loadListener?.onNativeAdLoadFinish(info, callbackInfo)
        workerMap.clear()
    }
}
