// Stand-in for ijkplayer's IMediaDataSource (ijkplayer-java is not served by Maven Central): a
// media source the player reads by position, as RawDataSourceProvider implements it.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
