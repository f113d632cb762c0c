/*
 * Checks under Robolectric that a RawDataSourceProvider built on an asset descriptor reports the
 * asset's size, returns its bytes through positioned reads, and invalidates the descriptor's file
 * on close. A helper writes the bytes into a zip in the cache directory, adds that zip as an asset
 * path and opens the entry.
 */
package com.priredex.flutterijk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RawDataSourceProviderTest {
    /** An asset as a package holds it: stored uncompressed in a zip that the AssetManager reads. */
    private static AssetFileDescriptor asset(String name, byte[] data) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/" + name);
            CRC32 crc = new CRC32();
            crc.update(data);
            // The entry must be stored: openFd works only on uncompressed assets, and
            // ZipOutputStream rejects a stored entry unless its size and CRC are set before
            // putNextEntry.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        assets.addAssetPath(apk.getPath());
        return assets.openFd(name);
    }

    @Test
    public void readsAnAssetBySizeThenPositionThenCloses() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        AssetFileDescriptor descriptor = asset("clip.bin", data);
        RawDataSourceProvider source = new RawDataSourceProvider(descriptor);
        assertEquals(100, source.getSize());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        // Each read starts at the number of bytes collected so far, so with the 64-byte buffer the
        // first read starts at 0 and the next at 64. The loop ends when a read gives no bytes.
        for (int n; (n = source.readAt(read.size(), buffer, 0, buffer.length)) > 0; ) read.write(buffer, 0, n);
        assertArrayEquals(data, read.toByteArray());
        source.close();
        assertFalse(descriptor.getParcelFileDescriptor().getFileDescriptor().valid());
    }
}
