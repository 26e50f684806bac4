/*
 * Wraps the error type the app's listener receives, either NO_AD or LOADING.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AdfurikunMovieError(val errorType: MovieErrorType) {
    enum class MovieErrorType { NO_AD, LOADING }
}
