package logging

import timber.log.Timber

/**
 * App-wide logging through Timber's planted trees.
 */
object AppLogger {
    fun info(message: String) = Timber.i(message)

    fun debug(message: String) = Timber.d(message)
}
