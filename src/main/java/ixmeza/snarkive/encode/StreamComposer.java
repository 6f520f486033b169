package ixmeza.snarkive.encode;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The streams of several StreamComposing parts, back to back. Each part's stream is asked for
 * only when reading reaches it, so the composite may be read again if its parts can be.
 */
public class StreamComposer implements StreamComposing {
    private List parts = new ArrayList();
// ------------------------------------------------------------------------------
    public StreamComposer() {
    } // new

    public void append(StreamComposing part) {
        parts.add(part);
    }
// ------------------------------------------------------------------------------
    public long getCompositeLength() {
        long total = 0;
        for (Iterator it = parts.iterator(); it.hasNext(); ) {
            long len = ((StreamComposing) it.next()).getCompositeLength();
            if (len < 0)
                return len; // a part that can't be encoded
            total += len;
        } // for each part
        return total;
    } // getCompositeLength

    public InputStream getCompositeStream() throws IOException {
        final Iterator it = new ArrayList(parts).iterator();
        return new SequenceInputStream(new Enumeration() {
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            public Object nextElement() {
                try {
                    return ((StreamComposing) it.next()).getCompositeStream();
                } // try
                catch (IOException x) {
                    throw new NoSuchElementException("Error: " + x);
                } // catch
            }
        });
    } // getCompositeStream
} // class
