/*
 * Runs on its own thread, reading the stream in chunks of up to 1 MiB and pushing each chunk to
 * the subject as a String until the stream ends or throws. After either outcome the end listener,
 * if one was set before start, runs once.
 */
package com.meldevio.dashcam.connection.shared

import io.reactivex.subjects.Subject
import java.io.InputStream
import timber.log.Timber

class ReaderThread(
    private val inputStream: InputStream,
    private val responses: Subject<String>,
    private val tag: String
) : Thread() {

    private var endListener: (() -> Unit)? = null
    fun setEndListener(listener: () -> Unit): ReaderThread {
        this.endListener = listener
        return this
    }

    override fun run() {
        super.run()
        val readBuffer = ByteArray(1024 * 1024)
        var n = 0
        try {
            while (n != -1) {
                n = inputStream.read(readBuffer)
                if (n > 0) responses.onNext(String(readBuffer, 0, n))
            }
        } catch (e: Throwable) {
            Timber.e("ReaderThread ($tag): ${e.message}")
        }
        endListener?.invoke()
        Timber.d("Finished reading data from via $tag.")
    }
}
