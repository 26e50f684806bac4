package jp.tjkapp.adfurikunsdk.moviereward

/** A loaded ad: its network and the content the network gave. */
class AdfurikunMovieNativeAdInfo(val adNetworkKey: String, val content: String)
