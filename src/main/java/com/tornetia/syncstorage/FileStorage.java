package com.tornetia.syncstorage;

import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJProtocolInterface;
import com.tornetia.syncing.StepObserving;
import com.tornetia.syncing.SyncService;

import java.io.File;
import java.io.IOException;

// class FileStorage
//
// FileStorage objects store and retrieve revisions of a file on a sync
// server, delegating to either alternating or rotating revision storage.
//
public class FileStorage
{
   // instance variables (Specified at construction:)
   //
   // The service used for remote access, and the revision store that
   // manages the remote directories.
   //
   private SyncService service ;
   /**
    * Chosen once in the constructor, so the kind of storage never changes for this object.
    */
   private StoredRevisions delegate ;

   // public constructors (Simplified)

   // FileStorage(server,remoteHomeDir)
   //
   // FileStorage constructor, taking server and path where
   // its working directory can be created relative to server.  Note
   // that creating a FileStorage does not result in an immediate network
   // connection, as synchronizing is deferred to the first store or
   // retrieve operation.
   //
   // This version uses alternating storage.
   //
   public FileStorage
         ( BJProtocolInterface server,
           String remoteHomeDir )
   { this(server, remoteHomeDir, false); }

   // FileStorage(server,remoteHomeDir,useRotating)
   //
   public FileStorage
         ( BJProtocolInterface server,
           String remoteHomeDir,
           boolean useRotating )
   { this(new SyncService(server,remoteHomeDir), useRotating) ; }

   // protected constructor (Complete by SyncService)
   //
   // Helping constructor used by subclasses to create a
   // fully-initialized revision storage object to which all
   // other functionality can be delegated.
   //
   protected FileStorage
         ( SyncService syncService,
           boolean useRotating )
   {
      service = syncService ;
      // The default, false, gives alternating storage.
      if(useRotating) delegate = new RotatingStorage() ;
      else delegate = new AlternatingStorage() ;
   }

   // toString()
   //
   @Override public String toString()
   {
      if(delegate.isSynced()) return delegate.toString() ;
      else return("inactive " + delegate.getClass().getName()) ;
   }

   // instance methods

   // reset()
   //
   public void reset()
   {
      // Drops the sync state, so the next store or retrieve scans the remote side again.
      delegate.reset() ;
   }

   // syncWithService(remote)
   //
   public void syncWithService(String remote) throws IOException
   { delegate.syncWithService(service, remote) ; }

   // storeFile(newLocalFile,observer)
   //
   public void storeFile
                 ( File newLocalFile,
                   BJNetThreadObserver observer )
         throws IOException
   {
      // complete() runs in finally, so the observer learns the operation ended even if prepare or
      // send throws.
      StepObserving stepping = new StepObserving(observer) ;
      try
      {
         // Only the first call, or the first after reset(), syncs, and it uses this file's name.
         // Later calls skip the sync whatever file they name.
         delegate.prepare(service, newLocalFile, stepping) ;
         delegate.send(service, newLocalFile, stepping, "upload") ;
      }
      finally { stepping.complete() ; }
   }

   // retrieveLatest(LocalRecoveredFile,observer)
   //
   // Convenience method equivalent to retrieveFile(0,localRecoveredFile).
   //
   public boolean retrieveLatest
                     ( File localRecoveredFile,
                       BJNetThreadObserver observer )
         throws IOException
   { return(retrieveFile(0, localRecoveredFile, observer)) ; }

   // retrieveOlder(LocalRecoveredFile,observer)
   //
   // Convenience method equivalent to retrieveFile(-1,localRecoveredFile).
   //
   public boolean retrieveOlder
                     ( File localRecoveredFile,
                       BJNetThreadObserver observer ) throws
         IOException
   { return(retrieveFile(-1, localRecoveredFile, observer)) ; }

   // retrieveFile(ageIndex,localFile,observer)
   //
   public boolean retrieveFile
                     ( int ageIndex,
                       File localFile,
                       BJNetThreadObserver observer ) throws
         IOException
   {
      StepObserving stepping = new StepObserving(observer) ;
      try
      {
         delegate.prepare(service, localFile, stepping) ;
         // The valid ageIndex depends on the delegate. Alternating accepts 0 or -1. Rotating
         // accepts 0 down to -(length-1), which is also 0 or -1 at the default length 2.
         // Out-of-range values throw, and a missing revision returns false.
         return delegate.retrieve
            (ageIndex, service, localFile, stepping, "download") ;
      }
      finally { stepping.complete() ; }
   }

} // end class FileStorage
