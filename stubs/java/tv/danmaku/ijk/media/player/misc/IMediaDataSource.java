// Stand-in for ijkplayer's IMediaDataSource (ijkplayer is not available here).
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

/**
 * Random-access media bytes supplied by the app instead of a path or Uri.
 */
public interface IMediaDataSource {
    /**
     * Copies up to size bytes from position into buffer at offset. Returns the count read, or -1
     * at the end or on failure.
     */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
