/*
 * Builds a send intent for a list of file paths and grants the receiving app access to them. Each
 * path becomes a content Uri from ContentUriProvider under BuildConfig.FILES_AUTHORITY. The file
 * extension decides whether each item is a JPEG or a video, and this sets the intent's MIME type.
 * The number of items chooses between a single and a multiple send. The caller may pass an intent,
 * such as one with a component already set, and that same intent is filled in and returned.
 */
package com.meldevio.connect.share

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.meldevio.connect.BuildConfig

import java.io.File

import timber.log.Timber

object SharingHelper {
    private const val MIME_VIDEO = "video/*"
    private const val IMAGE_JPG = "image/jpeg"

    private fun safeGuardUris(context: Context, videos: List<String>): List<Pair<Uri, String>> {
        return videos.map {
            // Each Uri keeps its original path, because the type check looks at the path's
            // extension and not at the Uri.
            ContentUriProvider.getUriForFile(context, BuildConfig.FILES_AUTHORITY, File(it)) to it
        }
    }

    fun generateSharingIntent(context: Activity, videos: List<String>, intent: Intent = Intent()): Intent {
        val safeGuarded = safeGuardUris(context, videos)
        var items = arrayOf<ClipData.Item>()
        var mimeTypes = arrayOf< String>()
        var haveVideos = false
        var haveImages = false
        for (pair in safeGuarded) {
            val uri = pair.first
            val name = pair.second
            items += ClipData.Item(uri)
            val isImage = name.uppercase().endsWith(".JPG")
            val type = if (isImage) { IMAGE_JPG } else { MIME_VIDEO }
            mimeTypes += type
            if (isImage) haveImages = true else haveVideos = true
        }

        val type = if (haveImages && haveVideos) {
            "*/*"
        } else if (haveImages) {
            IMAGE_JPG
        } else // default
            MIME_VIDEO

        // Several items are sent as an ArrayList under ACTION_SEND_MULTIPLE, and a single item as
        // one Uri under ACTION_SEND.
        if (items.size > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE)
                .setType(type)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(items.map { it.uri }))
        } else {
            intent.setAction(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, items[0].uri)
        }

        // Assigning flags replaces any flags already set on the passed-in intent.
        intent.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Create the clip data:
        val clipData = ClipData("Export", mimeTypes, items[0])
        for (i in 1 until items.size) {
            // Add the rest of the uris
            clipData.addItem(items[i])
        }
        intent.clipData = clipData
        Timber.d("intent: %s", intent)
        Timber.d("extras: %s", intent.extras)
        return intent
    }
}
