package com.bj5.sess;

import com.bj5.core.BJLogger;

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
 * BJxCryptBOUNCEY reads an input stream, encrypts or decrypts it,
 * and writes the result to an output stream.
 */
public class BJxCryptBOUNCEY {
  
  static private BufferedBlockCipher cvCipher = null;
  static private boolean cvSetupForEncrypting = false;
  public long didRead;
  public long didWrite;
  

  /** This static method is intended to be called
   * before any instance of this class is actually created.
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
  private InputStream ivInStrm;
  /** the OutputStream we will write to. */
  private OutputStream ivOutStrm;
  
  private BJPauseStoppable ivCaller;
  
  /** true if we are Encrypting, false if Decrypting
   * we'll assume that this is receiving the right setup parameters in the constructor
   */
  private boolean ivAmEncrypting;
  private long ivBytesWritten;
  
  public BJxCryptBOUNCEY(boolean pEncrypt, BJPauseStoppable pCaller) {
    ivCaller = pCaller;
    ivAmEncrypting = pEncrypt;
    didWrite = -2;
    didRead = -2;
  }

  
  /**
   *  Sets the streams, then runs the processing.
   * @param pIn
   * @param pOut
   * @return was it OK
   */
  public boolean runItWithStreams(InputStream pIn, OutputStream pOut) throws Exception {
    ivInStrm  = pIn;
    ivOutStrm = pOut;
    return runIt();
  }

  
  public BJxCryptBOUNCEY(boolean pEncrypt, InputStream pIn, OutputStream pOut, BJPauseStoppable pCaller) {
    this(pEncrypt,pCaller);
    ivInStrm  = pIn;
    ivOutStrm = pOut;
  }
  
  public boolean runIt() throws Exception { 
    didWrite = -1;
    didRead  = -1;
    // pre-process
    if (ivAmEncrypting) {
      if (cvSetupForEncrypting) {
        // go ahead
      } else {
        BJLogger.addLine("BJThrdEncrypt() attempt to ENcrypt but currently set up for DEcryption");
        return false;
      }
    } else {
      if (cvSetupForEncrypting) {
        BJLogger.addLine("BJThrdEncrypt() attempt to DEcrypt but currently set up for ENcryption");
        return false;
      } else {
        // go ahead
      }
    }
    boolean lvResult = false;
    // do it
    try {
    	lvResult = doProcessing();
    } catch (Exception e) {
      ivBytesWritten = 0;
      throw e;
    } catch (Error e) {
      ivBytesWritten = 0;
      throw e;
    } finally {
      // post-process
      try {
        ivOutStrm.flush();
        ivOutStrm.close();
        ivInStrm.close();
      } catch (Exception closing) {
        BJLogger.addLine("Caught exception cleaning up BJThrdEncrypt.run(): " + closing);
        ivBytesWritten = 0;
        lvResult = false;
      }
      ivInStrm = null;
      ivOutStrm = null;
      if (ivBytesWritten == 0 && lvResult) {
        // result is false if we stopped but inevitably still wrote 0 bytes, that's normal
        BJLogger.addLine("Error: Encryption reported zero bytes written even though no errors were detected.");
        lvResult = false;
      }
    }
    return lvResult;
  }
  /**
   * Runs ivInStrm through the cipher and writes the result to ivOutStrm,
   * until the input ends or the caller asks to stop.
   * 
   * @return false if we stopped or encountered errors, true otherwise
   */
  private final boolean doProcessing() throws Exception {
      int inBlockSize = sChunk;
      int outBlockSize  = cvCipher.getOutputSize(inBlockSize); 
      byte[] inblock  = new byte[inBlockSize]; 
      byte[] outblock = new byte[outBlockSize]; 
        ivBytesWritten = 0;
        didWrite = 0;
        didRead = 0;
        int inL; // number of bytes on each read
        int outL = 0; // number of bytes output on each read
        while (true) {
          inL = ivInStrm.read(inblock);
          if (inL < 0) {
            break;
          }
          didRead += inL;
          outL = cvCipher.processBytes(inblock, 0, inL, outblock, 0); 
          if (outL > 0) {
            ivOutStrm.write(outblock,0,outL);
            ivBytesWritten += outL;
            didWrite += outL;
          }
          if (ivCaller.shouldStopThread()) {
            BJLogger.addLine("Stopping Encryption.");
            return false;
          }
        }
        try {
          outL = cvCipher.doFinal(outblock, 0); 
          if (outL > 0) {
            ivOutStrm.write(outblock,0,outL);
            ivBytesWritten += outL;
            didWrite += outL;
          }
        } catch (CryptoException ce) {
          BJLogger.addLine("An Incorrect Encryption Pass Phrase has caused a CryptoException in BJxCrypt final block: " + ce.getMessage());
          ivBytesWritten = 0;
          return false;
        }
    return true;
  }
  public long getBytesWritten() {
    return ivBytesWritten;
  }
}
