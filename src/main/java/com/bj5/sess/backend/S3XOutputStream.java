package com.bj5.sess.backend;

import com.bj5.core.BJLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;

// Sugar for closing the connection. Limits the bytes written, checks the
// HTTP status on close and traces the upload rate.
class S3XOutputStream extends OutputStream
{
   private HttpURLConnection  connection;
   private OutputStream       out;
   private final String       name;
   private final int          limit;
   private int remaining;

   protected S3XOutputStream
      (  HttpURLConnection    connection
      ,  OutputStream         out
      ,  int                  limit
      ,  String               name
      )
   {
      this.connection = connection;
      this.out        = out;
      this.name       = name;
      this.remaining  = limit;
      this.limit      = limit;
   }

   public String toString()
   {
      return name;
   }

   protected int remaining()
   {
      return this.remaining;
   }

   protected int written()
   {
      return this.limit - this.remaining;
   }

   private void checkWrite(int count)
   throws IOException
   {
      if (out == null)
         throw new S3Exception("Stream is closed already");

      // A count of zero or less is never rejected. With limit 100 and 90 written, writing 20 bytes
      // throws before any of them reach out.
      if (count > 0 && count > remaining())
         throw new S3Exception(
            "Count " + count + " exceeds remaining " + remaining());
   }

   // ...with size checks:
   public void  write(int b)
   throws IOException
   {
      checkWrite(1);

      out.write(b);

      this.remaining -= 1;
   }

   // ...with size checks on the indicated count:
   public void  write(byte[] b, int off, int len)
   throws IOException
   {
      checkWrite(len);

      out.write(b, off, len);

      // remaining drops only after the underlying write succeeded.
      this.remaining -= len;
   }

   public void flush()
   throws IOException
   {
      checkWrite(0); // only checks that the stream is open:
      out.flush();
   }
   
   // ...always in the finally clause: Checks status and logs.
   public void close()
   throws IOException
   {
      if ( out == null )
         return; // *************** =>
      
      // The flush runs while out is still set; after close, flush() throws.
      try {
         // out is nulled even if close throws, so later writes fail and a repeated close returns
         // at once.
         try { flush(); }
         finally {
            try { out.close(); } 
            finally { out = null; }
         }

         // If we never saw a connection, the rest is ignored.
         if (connection == null)
            return; // ********************** =>

         int responseCode = connection.getResponseCode();

         BJLogger.addTrace("S3IO", " up.close(): " + responseCode
            + " on: " + S3Common.keyTail2(name));

         // Which codes count as success is configurable:
         boolean success = S3Common.isUploadOK(responseCode);
         // Log anything other than a 200:
         if (responseCode == HttpURLConnection.HTTP_OK)
            {;} // nada
         else {
            // Non-200 codes are logged even when configured as success, e.g. 204 under the default
            // setting.
            BJLogger.addLine("closeUploadStream()"
                  + ": on " + name
                  + ", HTTP status = " + responseCode
                  + " / " + connection.getResponseMessage());
         }

         // Generate the exception:
         if (success)
            {;} // nada
         else {
            throw new S3Exception("HTTP status = " + responseCode
               + " / " + connection.getResponseMessage()
               + " on: " + name);
         }
      }
      finally {
         connection = null;
         // The rate trace runs on every path past the open check, including a failed flush, a
         // failed status and no connection.
         end();
      }
   }
   /**
    * Timing starts when the stream is built, so the rate covers creation to close. For example,
    * 2048 bytes over 2.0 secs gives "1.000 KB/sec".
    */
   private long startMillis = System.currentTimeMillis();
   private DecimalFormat D3 = new DecimalFormat("0.000");
   // Trace here:
   private void end()
   {
      double dif =
         (System.currentTimeMillis() - startMillis) / 1000.0;
      
      String rate = "many";
      // Under 1 ms elapsed, dif is 0 and the rate is reported as "many".
      if (dif > 0) {
         rate = D3.format(written() / (dif * 1024)); 
      }
      BJLogger.addTrace("S3IO", "  - "
         + D3.format(dif) + " secs"
         + ", " + rate + " KB/sec"
         + " for: " + S3Common.leafPart(name)
         );
   }
}
