/*
 * Stands in for a failed listing: hasNext always answers true, so callers reach next, which throws
 * NoSuchElementException with the saved message and cause.
 */
package com.bj5.sess.backend;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Throws up a wall of exception on a need to access next.
class S3FailedIterator implements Iterator<BJBERemoteFile>
{
   private String message;
   private Throwable cause;

   S3FailedIterator(String message, Throwable cause)
   {
      this.message = message;
      this.cause = cause;
   }
   
   /**
    * Returning true pushes the caller into next, so the failure surfaces.
    */
   public boolean          hasNext()
   { return true; }

   public BJBERemoteFile   next()
   {
      NoSuchElementException ex =
         new NoSuchElementException(this.message);
      ex.initCause(this.cause);
      throw ex;
   }

   public void             remove()
   { throw new UnsupportedOperationException("Can't remove"); }
}
