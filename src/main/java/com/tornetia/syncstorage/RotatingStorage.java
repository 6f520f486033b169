package com.tornetia.syncstorage;

import com.tornetia.syncing.ServiceIOException;
import com.tornetia.syncing.StepObserving;
import com.tornetia.syncing.SyncService;

import java.io.File;
import java.io.IOException;

// class RotatingStorage
//
// An object of this class stores revisions in one remote directory under
// rotating names, synchronizing with the next free slot in the rotation.
// Older revisions are deleted as the rotation advances.
//
class RotatingStorage extends StoredRevisions
{
   // instance variables
   //
   private String rotationDir ;
   /**
    * Null until a sync succeeds. isSynced() depends on this field alone.
    */
   private RotatingNames namer ;

   // constructor
   //
   protected RotatingStorage() {} // set at sync only

   // toString()
   //
   @Override public String toString()
   {
      if(namer == null) return "inactive" ;
      else return "rotation at: " + namer + " of " + rotationDir ;
   }

   // reset() (override of abstract method)
   //
   @Override protected void reset() { rotationDir = null ; namer = null ; }

   // isSynced() (override of abstract method)
   //
   @Override protected boolean isSynced()
   { return (namer != null) ; }

   // syncWithService(service,remoteName) (override of abstract method)
   //
   // Required initialization after creation.
   // - Creates remote directory if missing
   // - Syncs namer with existing names
   //
   @Override protected void syncWithService
                (SyncService service, String remoteName)
   throws IOException
   {
   // Begin detecting current condition by scanning names pre-existing
   //
      String [] names = service.list(remoteName) ;
      // Here remoteName names the rotation directory, not a file inside it.
      if(names == null)
      {
      // If the directory does not yet exist, this is a new rotation
      //
         service.createDir(remoteName) ;
         // A new rotation starts at current 0, so the first send writes "1".
         namer = newRotation() ;
      }
      else
      {
      // Initialize rotation from names present
      //
         namer = syncWithExisting(remoteName, names) ;
      }
   // rotationDir only set when succesfully completed
      rotationDir = remoteName ;
   }

   // newRotation()
   //
   // Helper factory-method for Namer, equivalent to the
   // args-less constructor.
   //
   private RotatingNames newRotation() { return new RotatingNames() ; }

   // syncWithExisting(remotePath,names)
   //
   // Helper for second half of sync if the directory exists,
   // initializing the rotation from the names found in remotePath.
   //
   private RotatingNames syncWithExisting
                    (String remotePath, String [] names)
   throws IOException
   {
      try
      {
         RotatingNames existing = newRotation() ;
         existing.initializeFromNames(names) ;
         return existing ;
      }
      catch(IllegalStateException cause)
      {
         // The IllegalStateException is wrapped, with its cause kept, so callers only handle
         // IOException.
         ServiceIOException failed = new ServiceIOException
            (cause.getMessage(), ": scan of ", remotePath) ;
         failed.initCause(cause) ;
         throw failed ;
      }
   }

   // send(service,localFile,stepping,statusText) (override of abstract method)
   //
   // Sends localFile under the next name in the rotation, advances, and
   // deletes the names that must stay free.
   //
   @Override protected void send
                  ( SyncService service, File localFile,
                    StepObserving stepping, String statusText )
   throws IOException
   {
   // We require that we are synced.
   //
      if(!isSynced())
         throw(new ServiceIOException("Not prepared")) ;

      String nextOne = namer.relativeName(1);

   // The next name must be free.

      if( service.fileExists(rotationDir, nextOne) )
         throw(
            new ServiceIOException(
               "Shouldn't exist: ", rotationDir, nextOne)) ;

   // Upload and advance.

      service.send(localFile, rotationDir, nextOne, stepping, statusText) ;
      // Advances only after the upload returns. If the upload throws, current is unchanged.
      namer.advance() ;

   // Free the next name and the one just beyond the kept revisions.

      service.deleteFile(rotationDir, namer.relativeName(1)) ;
      // Example with length 2 and circle 4, current 0: upload "1", advance to 1, then delete "2"
      // and "3" (1-2 = -1, which becomes 3), keeping "1" and "0". The freed "2" passes the next
      // send's check and gives sync its gap.
      service.deleteFile(rotationDir, namer.relativeName(-namer.length())) ;

   }

   // retrieve(ageIndex,service,localFile,stepping,statusText) (override of abstract method)
   //
   // Retrieve a revision into a local file.  The revision is selected by
   // age index, 0 for newest and negative for older, down to
   // -(rotation length - 1).  Returns false if that revision is missing.
   //
   @Override protected boolean retrieve
                                  ( int ageIndex,
                                    SyncService service,
                                    File localFile,
                                    StepObserving stepping,
                                    String statusText )
   throws IOException
   {
      if(!isSynced()) throw( new ServiceIOException("Not prepared") );
      // Only the last length names can hold revisions. The default length 2 allows 0 and -1.
      if(ageIndex > 0 || ageIndex <= -namer.length())
      {
         String msg = "Invalid ageIndex: " + ageIndex ;
         throw( new ServiceIOException(msg) );
      }

   // Retrieve specified version.

      String revName = namer.relativeName(ageIndex) ;
      boolean exists = service.fileExists(rotationDir, revName) ;
      if(exists)
      {
         service.retrieve
               (localFile, rotationDir, revName, stepping, "download") ;
      }
      return( exists );
   }

} // end class RotatingStorage
