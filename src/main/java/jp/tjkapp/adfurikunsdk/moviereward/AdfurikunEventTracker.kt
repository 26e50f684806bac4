/*
 * Logs fill and no-fill events at info level with the mediator's app id; a null mediator prints
 * "null" in its place.
 */
package jp.tjkapp.adfurikunsdk.moviereward

object AdfurikunEventTracker {
    fun sendAdFill(mediator: MovieMediatorCommon?) {
        LogUtil.detail_i("adfurikun", "イベント送信 Fill: ${mediator?.appId}")
    }

    fun sendAdNoFill(mediator: MovieMediatorCommon?, reason: String) {
        LogUtil.detail_i("adfurikun", "イベント送信 NoFill: ${mediator?.appId} $reason")
    }
}
