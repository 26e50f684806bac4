/*
 * Defines the common shape of a network worker and finds the worker for a network key by
 * reflection. A worker is given its listener and delivery entry first, then start and preload are
 * called, and it reports back through WorkerListener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/** Base of the network workers; the worker of network key K is the class NativeAdWorker_K. */
abstract class NativeAdWorker(val adNetworkKey: String) {

    interface WorkerListener {
        fun onLoadSuccess(info: AdfurikunMovieNativeAdInfo?)
        fun onLoadFail(key: String?, error: AdfurikunMovieError?)
    }

    protected var listener: WorkerListener? = null
    protected var detail: AdInfoDetail? = null

    fun setWorkerListener(listener: WorkerListener?) {
        this.listener = listener
    }

    fun init(detail: AdInfoDetail, mediator: MovieMediatorCommon?) {
        this.detail = detail
    }

    abstract fun isEnable(): Boolean
    abstract fun start()
    abstract fun preload()
    abstract fun isPrepared(): Boolean

    companion object {
        /**
         * Key "6019" resolves to NativeAdWorker_6019 through its no-argument constructor. For
         * "1234" there is no such class, and the ClassNotFoundException, a
         * ReflectiveOperationException, gives null.
         */
        fun createWorker(key: String): NativeAdWorker? = try {
            Class.forName("${NativeAdWorker::class.java.name}_$key")
                    .getDeclaredConstructor().newInstance() as NativeAdWorker
        } catch (e: ReflectiveOperationException) {
            null
        }
    }
}
