package com.bj5.sess;

import com.bj5.core.BJLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/** Version of BJThrdEncrypt that uses the Bouncy Castle library's CAST5 engine.
 *
 */
public class BJThrdEncryptBOUNCEY extends Thread {
  static private BufferedBlockCipher cvCipher = null;
  static private boolean cvSetupForEncrypting = false;
  
  /** This static method is intended to be called
   * before any instance of this thread is actually created.
   * It sets up the "ciphering" instance privately held by this
   * class.
   * 
   * @param pEncrypt false to set for DEcryption, true for encryption.
   * @param pKey The key/password to use, in bytes
   * @return true if no errors in setup
   */
  static public boolean setupInstance(boolean pEncrypt, byte[] pKey) {
    cvCipher = new PaddedBufferedBlockCipher(new CFBBlockCipher(new CAST5Engine(),64));
    cvCipher.init(pEncrypt,new KeyParameter(pKey));
    cvSetupForEncrypting = pEncrypt;
    return true;
  }
  /** read and write a chunk at a time. */
  private int sChunk = 8192;
  /** the InputStream we will read from. */
  private InputStream ivInStrm = null;
  /** the OutputStream we will write to. */
  private OutputStream ivOutStrm = null;
  
  /** true if we are Encrypting, false if Decrypting
   * we'll assume that this is receiving the right setup parameters in the constructor
   */
  private boolean ivAmEncrypting = false;
  private long ivBytesWritten;
  /** True from construction until run() is done */
  private boolean ivStillProcessing = true;
  
  /** pass IN and OUT streams and that's all that matters. */
  public BJThrdEncryptBOUNCEY(boolean pEncrypt, InputStream pIn, OutputStream pOut) {
    super("AuxEncrypt");
    ivInStrm = pIn;
    ivOutStrm = pOut;
    ivAmEncrypting = pEncrypt;
  }
  
	/**
	 * Encrypts or decrypts the input stream into the output stream,
	 * then closes both streams.
	 */
  public synchronized void run() {
    // pre-process
    if (ivAmEncrypting) {
      if (cvSetupForEncrypting) {
        // go ahead
      } else {
        BJLogger.addLine("BJThrdEncrypt() attempt to ENcrypt but currently set up for DEcryption");
        ivStillProcessing = false;
        return;
      }
    } else {
      if (cvSetupForEncrypting) {
        BJLogger.addLine("BJThrdEncrypt() attempt to DEcrypt but currently set up for ENcryption");
        ivStillProcessing = false;
        return;
      } else {
        // go ahead
      }
    }
    ivStillProcessing = true;
    // do
    try {
      doProcessing();
      // post-process
      try {
        ivInStrm.close();
        ivOutStrm.flush();
        ivOutStrm.close();
      } catch (Exception closing) {
        BJLogger.addLine("Caught exception cleaning up BJThrdEncrypt.run(): " + closing.getMessage());
        ivBytesWritten = 0;
      }
    } finally {
      ivStillProcessing = false;
      ivInStrm = null;
      ivOutStrm = null;
      if (ivBytesWritten == 0) {
        BJLogger.addLine("Error: Encryption reported zero bytes written even though no errors were detected.");
      }
    }
  }
  /**
   * Runs ivInStrm through the cipher and writes the result to ivOutStrm.
   * Sets ivBytesWritten with # of bytes written to ivOutStrm;
   * zero on error.
   */
  private final void doProcessing() {
    try {
      int inBlockSize = sChunk;
      int outBlockSize  = cvCipher.getOutputSize(inBlockSize); 
      byte[] inblock  = new byte[inBlockSize]; 
      byte[] outblock = new byte[outBlockSize]; 
      try {
        ivBytesWritten = 0;
        int inL; // number of bytes on each read
        int outL; // number of bytes output on each read
        while (
          (inL = ivInStrm.read(inblock,0,inBlockSize)) > 0) { 
          outL = cvCipher.processBytes(inblock, 0, inL, outblock, 0); 
          if (outL > 0) {
            ivOutStrm.write(outblock,0,outL);
            ivBytesWritten += outL;
          }
        }
        try {
          outL = cvCipher.doFinal(outblock, 0); 
          if (outL > 0) {
            ivOutStrm.write(outblock,0,outL);
            ivBytesWritten += outL;
          }
        } catch (CryptoException ce) {
          BJLogger.addLine("CryptoException in BJThrdEncrypt when doing final block.");
          ivBytesWritten = 0;
        }
      } catch (IOException ioeread) {
        ioeread.printStackTrace();
        BJLogger.addLine("IOException in BJThrdEncrypt.doProcessing():  " + ioeread.getMessage());
        ivBytesWritten = 0;
      }
    } catch (Exception e) {
      BJLogger.addLine("Caught general exception in BJEncrypt.doProcessing(): " + e.getMessage());
      ivBytesWritten = 0;
    }
  }
  public long getBytesWritten() {
    return ivBytesWritten;
  }
  public synchronized boolean getStillProcessing() {
    return ivStillProcessing;
  }
}
