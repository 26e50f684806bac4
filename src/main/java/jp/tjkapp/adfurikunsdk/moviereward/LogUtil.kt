/*
 * Thin wrappers over android.util.Log at debug, info and warning levels.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

object LogUtil {
    fun detail(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun detail_i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun debug_w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
