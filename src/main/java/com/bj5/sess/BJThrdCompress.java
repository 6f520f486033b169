/*
 * Background thread that streams ivIn to ivOut in 8192-byte chunks, gzip-compressing when built
 * with pCompress true and gunzipping otherwise. ivStillProcessing starts true at construction and
 * turns false when run() finishes. A caller can poll getStillProcessing() and then read
 * getBytesWritten(). On their normal paths both directions close the streams, directly or through
 * the gzip wrapper, and then drop their references.
 */
package com.bj5.sess;

import com.bj5.core.BJLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BJThrdCompress extends Thread {

   private InputStream ivIn = null;
   private OutputStream ivOut = null;
   private boolean ivAmCompressing;
   private long ivBytesWritten;
   private volatile boolean  ivStillProcessing = true;

   public  BJThrdCompress(boolean pCompress, InputStream pIn, OutputStream pOut) {
       super("AuxCompress");
       ivIn = pIn; ivOut = pOut;
       ivAmCompressing = pCompress;
   }//end constructor
   //
   public void run() {
       ivStillProcessing = true;
       if (ivAmCompressing) {
     	  doCompress();
       } else {
           doDecompress();
       } //endif
       // This volatile write comes after the byte count is set, so a thread that sees false also
       // sees the final count.
       ivStillProcessing = false;
   }// end run()
   //
   private void doCompress() {
       int sChunk = 8192;
       GZIPOutputStream lvZipOut;
       try {
           lvZipOut = new GZIPOutputStream(ivOut);
       } catch (IOException ex) {
           BJLogger.addLine("Error:  BJThrdCompress.doCompress(1) couldn't create output: " + ex.getMessage());
           return;
       } //endtry
       int bytesReadTemp;
       byte[] buf = new byte[sChunk];
       try {
           ivBytesWritten = 0;
           while ( (bytesReadTemp = ivIn.read(buf, 0, sChunk)) != -1 ) {
               lvZipOut.write(buf, 0, bytesReadTemp);
               // Counts uncompressed bytes fed to the compressor, not the compressed size written
               // to ivOut.
               ivBytesWritten += bytesReadTemp;
           } // end while
           ivIn.close();
       } catch (IOException ex) {
           BJLogger.addLine("Error:  BJThrdCompress.doCompress(2) couldn't compress: " + ex.getMessage());
           // Any read or write error resets the count to 0, so a 0 after completion may mean
           // failure or empty input.
           ivBytesWritten = 0;
           try { ivIn.close(); } catch (IOException ex2) { BJLogger.addLine("Error:  BJThrdCompress.doCompress(2) close: " + ex2.getMessage()); }
       } // end try
       try {
           // Closing the gzip stream finishes it and also closes ivOut; ivOut is not closed
           // anywhere else on this path.
           lvZipOut.close();
       }
       catch (IOException ex) {
           BJLogger.addLine("Error:  BJThrdCompress.doCompress(3) IOException: " + ex.getMessage());
           ivBytesWritten = 0;
       } // end try
       ivIn = null;
       ivOut = null;
       lvZipOut = null;
       buf = null;
   }// end doCompress()
   //
   private void doDecompress() {
       int sChunk = 8192;
       GZIPInputStream zipin;
       try {
           // The GZIPInputStream constructor reads the gzip header from ivIn, so it can block on
           // ivIn and fails here if the data is not gzip.
           zipin = new GZIPInputStream(ivIn);
       } catch (IOException ex) {
           BJLogger.addLine("Error:  BJThrdCompress.doDecompress(1) could not create output: " + ex.getMessage());
           try { ivOut.close(); } catch (IOException ex2) { BJLogger.addLine("Error:  BJThrdCompress.doDecompress(1) close: " + ex2.getMessage()); }
           return;
       } //endtry
       int bytesReadTemp;
       byte[] buf = new byte[sChunk];
       try {
           ivBytesWritten = 0;
           while ( (bytesReadTemp = zipin.read(buf, 0, sChunk)) != -1 ) {
               ivOut.write(buf, 0, bytesReadTemp);
               // In this direction the count is the decompressed bytes written to ivOut.
               ivBytesWritten += bytesReadTemp;
           } // end while
           ivOut.flush();
           ivOut.close();
       } catch (IOException ex) {
           BJLogger.addLine("Error:  BJThrdCompress.doDecompress(2) could not decompress: " + ex.getMessage());
           ivBytesWritten = 0;
           try { ivOut.close(); } catch (IOException ex2) { BJLogger.addLine("Error:  BJThrdCompress.doDecompress(2) close: " + ex2.getMessage()); }
       } // end try
       try {
           // Closing the gzip stream also closes ivIn.
           zipin.close();
       } catch (IOException ex) {
           BJLogger.addLine("Error:  BJThrdCompress.doDecompress(3) IOException: " + ex.getMessage());
           ivBytesWritten = 0;
       } // end try
       ivIn = null;
       ivOut = null;
       zipin = null;
       buf = null;
   } //end doDecompress()
   //
   public long getBytesWritten() {return ivBytesWritten;}
   public synchronized boolean getStillProcessing() { return ivStillProcessing; }

} // end class
