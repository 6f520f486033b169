package com.tornetia.syncstorage;

import com.tornetia.syncing.StepObserving;
import com.tornetia.syncing.SyncService;

import java.io.File;
import java.io.IOException;

// abstract class StoredRevisions
//
// An object of this class will maintain a current-revision
// copy of a restricted set of user files in a remote directory,
// synchronized with local copies.
//
abstract class StoredRevisions
{
   // constructors
   //
   protected StoredRevisions() {}

   // abstract methods
   //
   protected abstract void reset() ;

   /**
    * prepare syncs whenever this is false, so reset() must make it false.
    */
   protected abstract boolean isSynced() ;

   protected abstract void syncWithService
                (SyncService service, String remoteName)
         throws IOException ;

   // Syncs with the service first if not yet synced.
   //
   protected void prepare
                   ( SyncService service,
                     File localFile,
                     StepObserving stepping )
         throws IOException
   {
      // Two steps are announced. The "setup" point is reported only when a sync actually runs.
      stepping.prepare(2, "") ;
         if(!isSynced())
         {
            stepping.at("setup") ;
            // The local file's name becomes remoteName. Alternating storage uses it as a file name
            // inside its directories, and rotating storage uses it as the directory name.
            syncWithService(service, localFile.getName()) ;
         }
      stepping.step("") ;

   }

   protected abstract void send
                  ( SyncService service, File localFile,
                    StepObserving stepping, String statusText )
         throws IOException ;

   protected abstract boolean retrieve
                                 ( int ageIndex, SyncService service,
                                   File localFile, StepObserving stepping,
                                   String statusText )
         throws IOException ;

}
