package com.meldevio.connect.share;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The app's own FileProvider (authority com.meldevio.connect.files, paths in res/xml/file_paths.xml).
 * A subclass of its own, so its manifest entry cannot clash with a library's FileProvider entry.
 */
public class ContentUriProvider extends FileProvider {
    /**
     * A content Uri for file; throws IllegalArgumentException when file lies outside the shared paths.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
