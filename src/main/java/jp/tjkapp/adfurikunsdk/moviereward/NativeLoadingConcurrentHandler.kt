/*
 * removeQueue drops the first matching mediator from the list, if there is one.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/** The queue of native loads under way. */
object NativeLoadingConcurrentHandler {
    private val queue = ArrayList<MovieMediatorCommon?>()

    fun removeQueue(mediator: MovieMediatorCommon?) {
        queue.remove(mediator)
    }
}
