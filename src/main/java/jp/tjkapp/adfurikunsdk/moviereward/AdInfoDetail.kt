/*
 * Reads one network entry; a missing adNetworkKey throws JSONException, and a missing adUnitId
 * becomes an empty string.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/** One ad network of the delivery info and the ad unit its worker asks for. */
class AdInfoDetail(json: JSONObject) {
    val adNetworkKey: String = json.getString("adNetworkKey")
    val adUnitId: String = json.optString("adUnitId")
}
