/*
 * Marks storage-layer failures as a distinct IOException that carries only a message.
 */
package com.bj5.sess.backend;

import java.io.IOException;

public class S3Exception extends IOException
{
   public S3Exception(String message)
   {
      super(message);
   }
}
