package milara.hist;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A sink for ignoring output. <br>
 * Methods simply do nothing.
 */
public class SinkOutputStream extends OutputStream
{
    /**
     * Ignore, without blinking an eye.
     */
    @Override
    public void  write (int br) throws IOException
        {}
    
    /**
     * Ignore, without blinking an eye.
     */
    @Override
    public void  write (byte[] bv, int start, int len) throws IOException
        {}
        
    /**
     * Ignore, without blinking an eye.
     */
    @Override
    public void  close () throws IOException
        {}
}
