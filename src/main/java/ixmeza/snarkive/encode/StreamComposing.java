package ixmeza.snarkive.encode;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something that supplies an encoded stream of a known length.
 */
public interface StreamComposing {
    /** The stream's length; negative if it can't be encoded. */
    public long getCompositeLength();

    public InputStream getCompositeStream() throws IOException;
} // interface
