/*
 * Serves an asset file descriptor to the media player as a random-access byte source by holding
 * the whole asset in memory. The first getSize call reads the bytes in and reports the
 * descriptor's length. readAt copies slices from that array, and close releases the descriptor and
 * drops the bytes.
 */
package com.priredex.flutterijk;

import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class RawDataSourceProvider implements IMediaDataSource {
    private AssetFileDescriptor mDescriptor;
    private byte[] mMediaBytes;

    public RawDataSourceProvider(AssetFileDescriptor descriptor) {
        mDescriptor = descriptor;
    }

    /**
     * Needs getSize to have run first, since only it fills mMediaBytes. It returns -1 at or past
     * the end. For example, with 100 bytes, position 90 and size 20, the call copies 10 bytes.
     */
    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        int ret = size;
        if (position >= mMediaBytes.length) {
            return -1;
        }
        if (position + size >= mMediaBytes.length) {
            ret = (int) (mMediaBytes.length - position);
            ret = ret > buffer.length ? buffer.length : ret;
        }
        System.arraycopy(mMediaBytes, (int) position, buffer, offset, ret);
        return ret;
    }

    @Override
    public long getSize() throws IOException {
        // The reported size comes from the descriptor, not from the count of bytes read.
        long ret = mDescriptor.getLength();
        if (mMediaBytes == null) {
            try (InputStream inputStream = mDescriptor.createInputStream()) {
                mMediaBytes = readBytes(inputStream);
            }
        }
        return ret;
    }

    @Override
    public void close() throws IOException {
        if (mDescriptor != null) {
            mDescriptor.close();
        }
        // With both fields null, later readAt or getSize calls throw.
        mDescriptor = null;
        mMediaBytes = null;
    }

    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        // Appends chunks of up to 1024 bytes until read returns -1 at end of stream.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
