package com.tornetia.syncstorage;

import com.tornetia.syncing.ServiceIOException;
import com.tornetia.syncing.StepObserving;
import com.tornetia.syncing.SyncService;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

// class AlternatingStorage
//
// An object of this class will maintain a set of remote files, synchronized
// with local copies, for one given name of initial content file.  It does
// this by alternating between two similar subdirectories, and continuously
// keeping one marked as the latest-saved ("newest").  When saving the next
// new version, we first mark the next-to-newest so that it can be recovered
// if a fatal problem occurs in the final step of replacing the newest by the
// next-to-newest.  To synchronize before an operation, we recover if we find
// a marked next-to-newest directory, or otherwise use the marked newest.
//
class AlternatingStorage extends StoredRevisions
{
   // present state
   //
   // itemNames: the names of our pair of storage directories.
   //
   // NEWER, BECOMING: marker files saved in those directories, as
   // described in the methods below.
   //
   // NOTE    Assuming len(itemNames)==2, latest^1 acts as next-to-latest
   //         relative alternation index.
   //
   private final String [] itemNames = { "itemA", "itemB" };
   //
   private static final String NEWER = "newestItem" ;
   /**
    * BECOMING marks a directory whose upload finished but which is not yet marked NEWER. Sync
    * finishes that advance before it looks at NEWER.
    */
   private static final String BECOMING = "becomingNewest" ;
   //
   private int latest;

   // prefix of listed names that are ignored
   private static final String EXCLUDE   = "." ;

   // constructor
   //
   protected AlternatingStorage()
   {
      // Initially inactive
      //
      latest = -1 ;
   }

   // toString()
   //
   @Override public String toString()
   {
      if(latest < 0) return "inactive" ;
      else return "alternation at: " + itemNames[latest] ;
   }

   // relativeIndex(ageIndex)
   //
   private int relativeIndex( int ageIndex )
   {
      // ageIndex 0 selects latest. Any odd value, 1 or -1, selects the other directory, because -1
      // & 1 is 1. For example, latest 1 and ageIndex -1 give 1^1 = 0, which is itemA.
      return latest ^ (ageIndex & 1) ;
   }

   // reset() (override of abstract method)
   //
   @Override protected void reset()
   {
      latest = -1 ;
   }

   // isSynced() (override of abstract method)
   //
   @Override protected boolean isSynced()
   {
      return (latest >= 0) ;
   }

   // syncWithService(service,remoteName) (override of abstract method)
   //
   @Override protected void syncWithService
                  (SyncService service, String remoteName)
         throws IOException
   {
   // Our first step is to scan the directories, simply determining the
   // existing names in each (creating any directory that is missing).

      Set [] dirs =  new Set []
         {
            listOrCreateDir(service,0),
            listOrCreateDir(service,1)
         } ;

   // We now base our decisions on these contents.  If both directories
   // are empty, we can simply initialize and begin alternations from the
   // next image we send:

      if(dirs[0].size()==0 && dirs[1].size()==0)
      {
         // Starting at 1 makes the first send target relativeIndex(1) = 0, so itemA receives the
         // first revision.
         latest = 1 ;
         return ;
      }

   // Else, first check for an advance that didn't complete, marked by
   // BECOMING in one of the directories:
   //
      int index = indexOfSet(BECOMING, dirs, remoteName) ;
      // A BECOMING directory holds a complete upload, so it takes precedence over a NEWER that
      // still marks the previous revision.
      if(index >= 0)
      {
      // Complete that advance, tagging that directory as the latest.

      // Make sure the file is present in that directory.
         //
         mustHaveFile(service, index, remoteName) ;
         // Rerun the marker moves so that NEWER ends up only here and BECOMING is cleared.
         finishActivation(service, index) ;
         latest = index ;
         return ;
      }

   // Otherwise, to proceed normally, one of these must be marked newest:

      index = indexOfSet(NEWER, dirs, remoteName) ;
      if(index >= 0)
      {
         // The listing only showed the name. This asks the service whether it is a file.
         mustHaveFile(service, index, remoteName) ;
         latest = index ;
         return ;
      }

   // Neither directory is marked, so the newest revision can't be
   // determined:

      latest = -1 ;
      // latest stays -1, so isSynced() is false and the next prepare tries the sync again.
      throw(
         new ServiceIOException(
            "Can't determine which revision is newest in: " +
            service.homePath())) ;

   } // end syncWithService()

   // listOrCreateDir(service,index)
   //
   // Helper for sync....
   //
   private Set listOrCreateDir ( SyncService service, int index )
         throws IOException
   {
      Set <String> nameSet = new HashSet <String> () ;
      String dirName = itemNames[index] ;
      String [] names = service.list(dirName) ;
      // A null listing means the directory is missing. It is created and counts as empty.
      if(names == null) service.createDir(dirName) ;
      else
      {
         for(int i=0; i<names.length; i++)
         {
            String name = names[i] ;
            // Names starting with "." are ignored, both as content and as markers.
            if(name != null && (!name.startsWith(EXCLUDE)))
            {
               nameSet.add(name) ;
            }
         }
      }
      return nameSet ;
   }

   // indexOfSet(marker,dirs,remoteName)
   //
   // Helper for sync()....
   //
   private int indexOfSet
         ( String marker,
           Set[] dirs,
           String remoteName )
         throws IOException
   {
      int whereFound = -1 ;
      for(int i=0; i<dirs.length; i++)
      {
         Set prospect = dirs[i] ;
         if( prospect != null &&
             prospect.size() != 0 &&
             prospect.contains(marker) )
         {
            // The same marker in both directories leaves the newest undecidable, so sync fails
            // rather than pick one.
            if(whereFound >= 0)
            {
               // Can't have the same marker in both
               //
               String partialMsg = "Duplicate marker '" + marker +
                  "', first found in: " + itemNames[whereFound] +
                  ", reappears in: " ;
               throw(
                  new ServiceIOException(
                     partialMsg, itemNames[i], "") ) ;
             }
            // A marked directory without remoteName can't supply a revision, so it is an error.
            if(!(prospect.contains(remoteName)))
            {
               throw(
                  new ServiceIOException(
                     "Missing file: ", itemNames[i], remoteName) ) ;
            }
            whereFound = i ;
         }
      }
      return whereFound;
   }

   // mustHaveFile(service,dirIndex,remoteName)
   //
   // Helper for sync....
   //
   private void mustHaveFile
         ( SyncService service,
           int dirIndex,
           String remoteName )
         throws IOException
   {
      String dirName = itemNames[dirIndex] ;
      boolean exists = service.fileExists(dirName, remoteName) ;
      if(!exists)
      {
         throw(
            new ServiceIOException(
               "Must be a file: ", dirName, remoteName) ) ;
      }
   }

   // finishActivation(service,dirIndex)
   //
   // Helper in syncWithService() and send()....
   //
   private void finishActivation( SyncService service, int dirIndex )
         throws IOException
   {
      // Order matters. BECOMING stays until NEWER has been placed, so a failure between these
      // calls still leaves BECOMING for the next sync to finish.
      deleteFromAll(service, NEWER) ;
      service.createMarkerForSure(itemNames[dirIndex], NEWER);
      deleteFromAll(service, BECOMING) ;
   }

   // deleteFromAll(service,name)
   //
   // Helper for finishActivation()....
   //
   private void deleteFromAll ( SyncService service, String name )
         throws IOException
   {
      for(int i=0; i<itemNames.length; i++)
         service.deleteFile(itemNames[i], name) ;
   }

   // send(service,localFile,stepping,statusText)
   //
   // Send next saved revision, named same as localFile, to the directory
   // not holding the latest, mark it as becoming newest, and then make it
   // the newest.
   //
   // On entry we require that latest is synchronized.
   //
   @Override protected void send
                  (SyncService service, File localFile,
                   StepObserving stepping, String statusText)
         throws IOException
   {
      // send needs latest from a sync. Without it, the target directory could be the one holding
      // the newest revision.
      if(!isSynced()) throw( new ServiceIOException("Not prepared") );

   // Identify all the various items we will be working with immediately.
   //
      String remoteName = localFile.getName() ;
      // next is the directory not holding the latest. For example, latest 0 gives 1, which is
      // itemB.
      int next = relativeIndex(1) ;
      String nextDir = itemNames[next] ;

   // Next, clear out the next-to-newest image and any markers left there.
   // If this fails we can still recover from the newest.

      service.deleteFile(nextDir, remoteName) ;
      // A stale BECOMING is removed before the upload, so a partial upload is never completed as
      // newest by a later sync.
      service.deleteFile(nextDir, BECOMING) ;
      service.deleteFile(nextDir, NEWER) ;

   // Then upload the file.
   //
      service.send(localFile, nextDir, remoteName, stepping, statusText) ;

   // Mark destination as becoming newest, so that a later sync can
   // complete the advance if we die before it is finished.
   //
      service.createMarkerForSure(nextDir, BECOMING) ;

   // Move newest marker to our target.
   //
      finishActivation(service, next) ;

   // Finally, update our memory of latest.
   //
      latest = next ;

   } // end send()

   // retrieve(ageIndex,service,localFile,stepping,statusText)
   //
   // Retrieve one of our two directories of saved revisions pair.
   // If the file is not found in the selected directory, return false
   // instead of throwing an exception.
   //
   // ageIndex should be 0 to retrieve the latest or -1 to retrieve
   // next-to-latest.
   //
   @Override protected boolean retrieve
                  ( int ageIndex,
                    SyncService service,
                    File localFile,
                    StepObserving stepping,
                    String statusText )
         throws IOException
   {
   // This method is expected to only be called when we are sync'd.
   //
      if(!isSynced()) throw( new ServiceIOException("Not prepared") );

   // Retrieve selected revision, leaving at requested local path.
   //
      if( ageIndex > 0 || ageIndex < -1)
      {
         String msg = "Invalid ageIndex: " + ageIndex ;
         throw new ServiceIOException(msg);
      }
      // The local file's name is also the file's name inside each directory.
      String remoteName = localFile.getName() ;
      // ageIndex 0 selects the latest directory and -1 selects the other one.
      String dirName = itemNames[relativeIndex(ageIndex)] ;
      boolean exists = service.fileExists(dirName, remoteName) ;
      if(exists)
      {
         service.retrieve(localFile, dirName, remoteName, stepping, "download") ;
      }
      // A missing file returns false rather than throwing, as happens before a second revision has
      // been sent.
      return exists ;
   }
}
