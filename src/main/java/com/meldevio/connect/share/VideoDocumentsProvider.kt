/*
 * Exposes the app's external Movies directory to the system document picker as a single root.
 * Document IDs are "root:" followed by a path relative to that directory: documentIdForFile builds
 * them, and fileForDocumentId turns them back into files, rejecting any that resolve outside the
 * directory or don't exist. The query methods fill MatrixCursor rows through includeFile, which
 * reads size, MIME type and flags from the file itself. onCreate must set rootDirectory before any
 * other call, since most methods force it non-null.
 */
package com.meldevio.connect.share

import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.os.Build
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.webkit.MimeTypeMap

import com.meldevio.connect.R

import logging.AppLogger

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class VideoDocumentsProvider : DocumentsProvider() {

    /**
     * Strips the root path and one separator from the absolute path. For example, root "/x/Movies"
     * and file "/x/Movies/a/b.mp4" give "root:a/b.mp4", and the root itself gives "root:". Expects
     * a file that lies under the root.
     */
    private fun documentIdForFile(file: File): String {
        val rootPath = rootDirectory!!.path
        val filePath = file.absolutePath

        val childPath: String = when (rootPath) {
            filePath -> ""
            else -> when {
                rootPath.endsWith("/") -> filePath.substring(rootPath.length)
                else -> filePath.substring(rootPath.length + 1)
            }
        }

        return "root:${childPath}"
    }

    /**
     * Set once in onCreate. getExternalFilesDir returns null when shared storage is unavailable,
     * and then every `!!` use throws.
     */
    private var rootDirectory: File? = null

    /**
     * The bare ID "root" maps straight to the directory. Any other ID must contain a colon, and
     * the rest after it is a path under the root, so "root:a/b.mp4" gives root/a/b.mp4. Every
     * rejected ID ends in FileNotFoundException.
     */
    private fun fileForDocumentId(documentId: String): File? {
        val root = rootDirectory
        if (documentId == "root") {
            return root
        }

        // Searching from index 1 means a colon in the first position is never taken as the
        // separator.
        val separatorIndex = documentId.indexOf(':', 1)
        if (separatorIndex < 0) {
            throw FileNotFoundException("Missing root for ${documentId}")
        }

        val path = documentId.substring(separatorIndex + 1)
        val target = File(root, path)
        if (root != null && !isWithinDirectory(root, target)) {
            throw FileNotFoundException("Missing file for ${documentId}")
        }
        // Existence is checked last, so an ID that points outside the root fails even if the
        // target exists.
        if (!target.exists()) {
            throw FileNotFoundException("Missing file for ${documentId} at ${target}")
        }

        return target
    }

    /**
     * Both sides are canonicalised first, so ".." segments and symlinks are resolved before
     * comparing. The loop climbs the target's parents until it meets the base or runs out. A
     * target equal to the base counts as inside.
     */
    private fun isWithinDirectory(base: File, target: File): Boolean {
        val canonicalBase = base.canonicalFile
        var current: File? = target.canonicalFile
        while (current != null) {
            if (current == canonicalBase) {
                return true
            }
            current = current.parentFile
        }
        return false
    }

    /**
     * The root advertises these types as one newline-separated string, the form COLUMN_MIME_TYPES
     * takes.
     */
    private fun joinedMimeTypes(): String {
        return listOf("image/jpg", "video/mp4").joinToString("\n")
    }

    override fun onCreate(): Boolean {
        // requireContext throws when no context is attached. The older branch fails the same way
        // through `!!`.
        rootDirectory = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            else -> context!!.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        }
        // Reports a successful load even when rootDirectory came back null.
        return true
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        AppLogger.debug("openDocument, opening document with ID: $documentId mode: $mode")
        val target = fileForDocumentId(documentId)
        val accessMode = ParcelFileDescriptor.parseMode(mode)

        // Any 'w' in the mode counts as a write, so "w", "rw" and "wt" all take this branch.
        val isWrite = (mode.indexOf('w') != -1)
        return if (isWrite) {
            // Attach a close listener if the document is opened in write mode.
            try {
                // The close listener is posted on the main looper once the client closes the
                // descriptor.
                val handler = Handler(context!!.mainLooper)
                ParcelFileDescriptor.open(target, accessMode, handler) {
                    // Nothing to do once the client has finished writing.
                }
            } catch (e: IOException) {
                // Rethrown as FileNotFoundException, the same exception callers get for an unknown
                // ID.
                throw FileNotFoundException("Failed to open document with id $documentId and mode $mode")
            }
        } else {
            ParcelFileDescriptor.open(target, accessMode)
        }
    }

    override fun openDocumentThumbnail(
        documentId: String,
        sizeHint: Point,
        signal: CancellationSignal?
    ): AssetFileDescriptor {

        // sizeHint is not used. The whole file is handed back from offset 0 with unknown length as
        // its own thumbnail.
        return AssetFileDescriptor(ParcelFileDescriptor.open(fileForDocumentId(documentId), ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<String>?,
        sortOrder: String?
    ): Cursor {
        AppLogger.debug("queryChildDocuments, getting data for documents with parent ID: $parentDocumentId sortOrder: $sortOrder")
        val cursor = MatrixCursor(documentProjectionOrDefault(projection))
        val parent = fileForDocumentId(parentDocumentId)!!
        // Lists only direct children, in listFiles order; sortOrder is not applied.
        for (file in parent.listFiles()) {
            includeFile(cursor, null, file)
        }

        return cursor
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        AppLogger.debug("queryDocument, getting data for requested document with ID: $documentId")
        val cursor = MatrixCursor(documentProjectionOrDefault(projection))
        // includeFile resolves the ID itself, so an unknown ID throws here.
        includeFile(cursor, documentId, null)
        return cursor
    }

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        // The parent ID goes through the same lookup, so a missing parent fails before anything is
        // created.
        val file = File(fileForDocumentId(parentDocumentId), displayName)
        // Like an ID, the new name must not lead out of the root; an existing file is not reused.
        val created = isWithinDirectory(rootDirectory!!, file) &&
            if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
        if (!created) {
            throw FileNotFoundException("Failed to create document $displayName in $parentDocumentId")
        }
        // The new ID is derived from the path, so it round-trips through fileForDocumentId.
        return documentIdForFile(file)
    }

    override fun deleteDocument(documentId: String) {
        // File.delete returns false for a non-empty directory, so such a delete ends in the
        // exception.
        if (!fileForDocumentId(documentId)!!.delete()) {
            throw FileNotFoundException("Failed to delete document with id $documentId")
        }
    }

    override fun queryRecentDocuments(rootId: String, projection: Array<String>?): Cursor {
        val cursor = MatrixCursor(documentProjectionOrDefault(projection))
        // As DocumentsProvider asks: the 64 most recently modified files, newest first.
        rootDirectory!!.walk().filter { it.isFile }.sortedByDescending { it.lastModified() }.take(64)
            .forEach { includeFile(cursor, null, it) }
        return cursor
    }

    override fun querySearchDocuments(rootId: String, query: String, projection: Array<String>?): Cursor {
        val cursor = MatrixCursor(documentProjectionOrDefault(projection))
        // Matches the display name, ignoring case.
        rootDirectory!!.walk().filter { it != rootDirectory && it.name.contains(query, ignoreCase = true) }
            .forEach { includeFile(cursor, null, it) }
        return cursor
    }

    override fun queryRoots(projection: Array<String>?): Cursor {
        val result = MatrixCursor(rootProjectionOrDefault(projection))

        result.newRow().apply {
            add(Root.COLUMN_ROOT_ID, "root")
            // The flags advertise create, recents and search, which createDocument,
            // queryRecentDocuments and querySearchDocuments serve.
            add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_RECENTS or Root.FLAG_SUPPORTS_SEARCH)
            add(Root.COLUMN_TITLE, context?.applicationInfo?.nonLocalizedLabel)
            // Evaluates to "root:".
            add(Root.COLUMN_DOCUMENT_ID, documentIdForFile(rootDirectory!!))
            add(Root.COLUMN_MIME_TYPES, joinedMimeTypes())
            add(Root.COLUMN_ICON, R.mipmap.ic_launcher)
        }

        return result
    }

    /**
     * Takes either an ID or a file. With a null ID the ID is built from the file; otherwise the
     * file is looked up from the ID, and an unknown ID throws. MatrixCursor drops values for
     * columns outside the cursor's projection.
     */
    private fun includeFile(cursor: MatrixCursor, documentId: String?, inputFile: File?) {
        val docId: String
        val file: File

        when (documentId) {
            null -> {
                docId = documentIdForFile(inputFile!!)
                file = inputFile
            }
            else -> {
                docId = documentId
                file = fileForDocumentId(documentId)!!
            }
        }

        cursor.newRow().apply {
            add(Document.COLUMN_DOCUMENT_ID, docId)
            add(Document.COLUMN_DISPLAY_NAME, file.name)
            add(Document.COLUMN_SIZE, file.length())

            val mimeType = mimeTypeForFile(file)
            add(Document.COLUMN_MIME_TYPE, mimeType)
            add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            add(Document.COLUMN_ICON, R.drawable.ic_logo_nb)

            var flags = 0

            // A writable directory gets only create. A writable file gets delete and write, so a
            // writable "a.jpg" ends up with delete, write and thumbnail.
            if (file.canWrite()) {
                flags = if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_WRITE
            }

            // Thumbnail requests for these files are served by openDocumentThumbnail.
            if (mimeType.startsWith("image/")) {
                flags = flags or Document.FLAG_SUPPORTS_THUMBNAIL
            }

            add(Document.COLUMN_FLAGS, flags)
        }
    }

    companion object {

        /**
         * Used whenever queryRoots receives a null projection.
         */
        private val rootProjection = arrayOf(
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES,
        )

        private fun rootProjectionOrDefault(projection: Array<String>?): Array<String> {
            return projection ?: defaultRootProjection()
        }

        fun defaultRootProjection(): Array<String> {
            return rootProjection
        }

        /**
         * Used whenever a document query receives a null projection.
         */
        private val documentProjection = arrayOf(
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
        )

        private fun documentProjectionOrDefault(projection: Array<String>?): Array<String> {
            return projection ?: defaultDocumentProjection()
        }

        fun defaultDocumentProjection(): Array<String> {
            return documentProjection
        }

        private fun mimeTypeForFile(file: File): String {
            if (file.isDirectory) {
                // Directories take the documents provider's directory MIME type.
                return Document.MIME_TYPE_DIR
            } else {
                val filename = file.name
                return mimeTypeForName(filename)
            }
        }

        private fun mimeTypeForName(filename: String): String {
            // For "clip.mp4" the suffix "mp4" is shorter than the name, so it is looked up. For
            // "notes" the suffix is the whole name, the lookup is skipped and octet-stream is
            // returned, as it is for unknown extensions.
            val suffix = filename.substringAfterLast(".")
            if (suffix.length < filename.length) {
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix)
                if (mimeType != null) {
                    return mimeType
                }
            }
            return "application/octet-stream"
        }
    }
}
