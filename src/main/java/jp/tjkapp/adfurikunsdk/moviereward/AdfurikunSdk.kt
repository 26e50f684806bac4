/*
 * Holds process-wide state: a main-looper Handler that GetInfo and postGetInfoRetry post to, and
 * the delivery server URL, which must be set before any load.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.Looper

object AdfurikunSdk {
    val mainThreadHandler: Handler? = Handler(Looper.getMainLooper())

    /** Base URL of the delivery server; an app id's info is at <getInfoUrl>/<appId>.json. */
    var getInfoUrl = "http://localhost:8000"

    /** Nothing in this library makes an APA setting, so it never succeeds. */
    fun isApaSettingSuccess() = false
}
