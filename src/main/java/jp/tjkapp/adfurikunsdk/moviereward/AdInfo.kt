/*
 * Parses delivery-info JSON: a missing adInfoDetailArray gives an empty list, preInitNum defaults
 * to 0 and adnwTimeout to 5, and an entry without adNetworkKey throws JSONException from
 * AdInfoDetail.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/** A placement's delivery info: the ad networks to try, in order. */
class AdInfo(json: JSONObject) {
    var adInfoDetailArray: List<AdInfoDetail> = json.optJSONArray("adInfoDetailArray")
            ?.let { array -> List(array.length()) { AdInfoDetail(array.getJSONObject(it)) } }
            ?: emptyList()
    val preInitNum = json.optInt("preInitNum")
    val adnwTimeout = json.optInt("adnwTimeout", 5)
}
