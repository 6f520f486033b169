package ixmeza.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a RandomRW from its current position. A read fills the whole request
 * unless the end comes first. Closing the stream closes the RandomRW.
 */
public class RandomRWInputStream extends InputStream {
    private RandomRW data;
// ------------------------------------------------------------------------------
    public RandomRWInputStream(RandomRW data) {
        this.data = data;
    } // new
// ------------------------------------------------------------------------------
    public int read() throws IOException {
        byte[] one = new byte[1];
        return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xFF);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int done = 0;
        while (done < len) {
            int got = data.read(b, off + done, len - done);
            if (got < 0)
                break;
            done += got;
        } // until full or at end
        return (done == 0) ? -1 : done;
    }

    public void close() throws IOException {
        data.close();
    }
} // class
