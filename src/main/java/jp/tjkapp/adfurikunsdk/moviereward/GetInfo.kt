/*
 * Fetches <getInfoUrl>/<appId>.json on a fresh thread, because Android refuses network calls on
 * the main thread, and parses the reply into an AdInfo. Each outcome becomes a lambda that is
 * posted to the main-thread Handler, so the listener hears back on the main thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Fetches one app id's delivery info off the main thread and answers on the main thread. */
class GetInfo(private val appId: String, private val listener: GetInfoListener?) {

    interface GetInfoListener {
        fun updateSuccess(info: AdInfo?)
        fun updateFail(errorCode: Int, message: String?, e: Exception?)
    }

    fun start() {
        Thread {
            val answer: () -> Unit = try {
                val url = URL("${AdfurikunSdk.getInfoUrl}/$appId.json")
                val connection = url.openConnection() as HttpURLConnection
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    // Any parse failure, including an entry without adNetworkKey, lands in the
                    // catch below and is reported with code -1.
                    val info = AdInfo(JSONObject(connection.inputStream.reader().readText()))
                    ({ listener?.updateSuccess(info) })
                } else {
                    ({ listener?.updateFail(code, connection.responseMessage, null) })
                }
            } catch (e: Exception) {
                ({ listener?.updateFail(-1, e.message, e) })
            }
            AdfurikunSdk.mainThreadHandler?.post(answer)
        }.start()
    }
}
