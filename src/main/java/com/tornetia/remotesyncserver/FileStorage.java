package com.tornetia.remotesyncserver;

import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJProtocolInterface;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 *
 * Backup and recovery of a local file through a remote sync-server.
 * All operations are currently no-ops.
 *
 */
public class FileStorage
{
  
  /**
   *
   * Backs up a local file to the remote home dir on the sync-server.
   *
   */
  public void backupFile( File thePlainFileToSave, String theRemoteHomeDir
                        , BJProtocolInterface theServerSession
                        , BJNetThreadObserver theNetObserver
                        ) throws IOException, SQLException
  {
  }

  /**
   *
   * Recovers the most recent backup into a local file.
   *
   */
  public void recoverMostRecent( File theRecoveredFile, String theRemoteHomeDir
                               , BJProtocolInterface theServerSession
                               , BJNetThreadObserver theNetObserver
                               ) throws IOException, SQLException
  {
  }

  /**
   *
   * Recovers an older backup into a local file.
   *
   */
  public void recoverOlder( File theRecoveredFile, String theRemoteHomeDir
                          , BJProtocolInterface theServerSession
                          , BJNetThreadObserver theNetObserver
                          ) throws IOException, SQLException
  {
  }
}
