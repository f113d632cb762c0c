/*
 * Exercises VideoDocumentsProvider through the ContentResolver under Robolectric. Each test writes
 * files into the app's external Movies directory, creates the provider, and then works with it by
 * document ID: it queries root, child, recent and search cursors and opens, creates or deletes
 * documents. Document IDs are the root's ID "root:" followed by a path inside that directory. The
 * tests check both what the provider serves from that directory and that an ID whose path climbs
 * out of it is refused.
 */
package com.meldevio.connect.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoDocumentsProviderTest {
    private static final String AUTHORITY = "com.meldevio.connect.documents";

    /**
     * Reads one column from the first row of a query. The cursor must be non-null and hold at
     * least one row, because the result of moveToFirst is not checked; try-with-resources closes
     * the cursor.
     */
    private static String first(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, null, (Bundle) null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void servesTheMoviesFolderAndNothingOutsideIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // The three-byte file is written before the provider is created, so it exists when the
        // root is listed. Its length is what the COLUMN_SIZE check below reads back as "3".
        Files.write(new File(movies, "clip.mp4").toPath(), new byte[]{1, 2, 3});
        // This file sits one level above the Movies directory, beside it. It is the real target of
        // the "../" document ID at the end of the test.
        Files.write(new File(movies.getParentFile(), "outside.mp4").toPath(), new byte[]{9});
        Robolectric.buildContentProvider(VideoDocumentsProvider.class).create();
        ContentResolver resolver = context.getContentResolver();

        String root = first(resolver, DocumentsContract.buildRootsUri(AUTHORITY), Document.COLUMN_DOCUMENT_ID);
        assertEquals("root:", root);
        assertEquals("Connect", first(resolver, DocumentsContract.buildRootsUri(AUTHORITY), Root.COLUMN_TITLE));
        // Only the first child row is read, so this check relies on clip.mp4 being the only file
        // in the Movies directory for this test.
        assertEquals("root:clip.mp4", first(resolver, DocumentsContract.buildChildDocumentsUri(AUTHORITY, root), Document.COLUMN_DOCUMENT_ID));
        Uri clip = DocumentsContract.buildDocumentUri(AUTHORITY, "root:clip.mp4");
        assertEquals("3", first(resolver, clip, Document.COLUMN_SIZE));

        // Four bytes are written over a three-byte file, so every old byte is overwritten. The
        // read that follows therefore yields exactly {4, 5, 6, 7} whether or not "rw" truncates.
        try (OutputStream out = resolver.openOutputStream(clip, "rw")) {
            out.write(new byte[]{4, 5, 6, 7});
        }
        try (InputStream in = resolver.openInputStream(clip)) {
            assertArrayEquals(new byte[]{4, 5, 6, 7}, in.readAllBytes());
        }
        Bundle size = new Bundle();
        size.putParcelable(ContentResolver.EXTRA_SIZE, new Point(64, 64));
        try (InputStream in = resolver.openTypedAssetFileDescriptor(clip, "image/*", size).createInputStream()) {
            assertArrayEquals(new byte[]{4, 5, 6, 7}, in.readAllBytes());
        }
        // outside.mp4 really exists, so this FileNotFoundException shows the ID is rejected for
        // leaving the Movies directory, not because the file is absent.
        assertThrows(FileNotFoundException.class, () ->
                resolver.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTHORITY, "root:../outside.mp4"), "r"));
    }

    @Test
    public void createsSearchesListsRecentAndDeletesInTheRoot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        Files.write(new File(movies, "old.jpg").toPath(), new byte[]{1});
        // A last-modified time of 1000 ms puts old.jpg far in the past, so the new Trip.mp4 comes
        // first in the recent-documents query.
        new File(movies, "old.jpg").setLastModified(1000);
        Robolectric.buildContentProvider(VideoDocumentsProvider.class).create();
        ContentResolver resolver = context.getContentResolver();

        // The document is created under the root document with the display name Trip.mp4. Its ID
        // is that name appended to the root's "root:".
        Uri created = DocumentsContract.createDocument(resolver,
                DocumentsContract.buildDocumentUri(AUTHORITY, "root:"), "video/mp4", "Trip.mp4");
        assertEquals("root:Trip.mp4", DocumentsContract.getDocumentId(created));
        assertEquals("root:Trip.mp4", first(resolver, DocumentsContract.buildRecentDocumentsUri(AUTHORITY, "root"), Document.COLUMN_DOCUMENT_ID));
        Bundle search = new Bundle();
        // The lower-case query "trip" must find Trip.mp4, and old.jpg must not match. The final
        // moveToNext confirms the cursor holds a single row.
        search.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, "trip");
        try (Cursor found = resolver.query(DocumentsContract.buildSearchDocumentsUri(AUTHORITY, "root", "trip"), null, search, null)) {
            assertTrue(found.moveToFirst());
            assertEquals("root:Trip.mp4", found.getString(found.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID)));
            assertFalse(found.moveToNext());
        }
        // The delete must also remove the file on disk, not just the provider's row.
        assertTrue(DocumentsContract.deleteDocument(resolver, created));
        assertFalse(new File(movies, "Trip.mp4").exists());
    }
}
