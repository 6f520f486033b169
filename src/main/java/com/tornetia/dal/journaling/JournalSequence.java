/*
 * Tracks which of two alternating journal sets, "setA" or "setB", is current and the number of its
 * latest item, and formats item names such as "c0007.cap". setup() rebuilds this state from a
 * SyncService by finding the set that carries a "becoming" or "active" marker file and the highest
 * numbered item in it. nextItem() and nextJournal() then advance the counter or switch sets.
 * activateJournal() moves the markers in two steps, so an interrupted switch can still be found
 * later. Until setup() succeeds, the sequence is invalid: seqSet is null or UNSET, or seqNum is
 * negative.
 */
package com.tornetia.dal.journaling;

import com.bj5.core.BJLogger;
import com.bj5.sess.backend.BJBERemoteFile;
import com.tornetia.syncing.ServiceIOException;
import com.tornetia.syncing.SyncService;

import java.io.IOException;
import java.io.SyncFailedException;
import java.text.DecimalFormat;
import java.util.Iterator;

public class JournalSequence {
  
  ///////////////////////  DIM  ///////////////////////
  
  public static final String UNSET      = "NONE";
  public static final String ACTIVE     = "active";
  public static final String BECOMING   = "becoming";
  
  private final String[] setNames       = { "setA", "setB" };
  
  ///////////////////////  FIELD  ///////////////////////
  
  private String seqSet;   // null
  /**
   * -999 marks "no item"; any negative number makes isValid() false.
   */
  private int seqNum = -999;
  
  private DecimalFormat numFormat;
  private String seqSuffix;
  
  ///////////////////////  CTOR  ///////////////////////
  
  public JournalSequence() {
    configureItemFormat( 4, ".cap" );
  }
  
  // - - - -  Info  - - - -
  
  public String toString() {
    return ( journalName() + " (" + itemNum() + ( isValid() ? "v)" : "i)" ) );
  }
  
  public String toStringCombo() {
    return ( combinedName( " " ) + ", valid: " + isValid() );
  }
  
  ///////////////////////  ACCESSOR  ///////////////////////
  
  // - - - -  Config  - - - -
  
  protected synchronized void configureItemFormat( final int numWidth, final String suffix ) {
    if ( suffix != null ) {
      seqSuffix = suffix;
    }
    // A width below 3 keeps the previous format. The width of 4 set in the constructor gives the
    // pattern "c0000", so 7 formats as "c0007".
    if ( numWidth >= 3 ) {
      StringBuffer build = new StringBuffer( 1 + numWidth );
      build.append( 'c' );
      for ( int i = 0 ; i < numWidth ; i++ ) {
        build.append( '0' );
      }
      numFormat = new DecimalFormat( build.toString() );
    }
  }
  
  // - - - -  Accessors  - - - -
  
  public String combinedName( String between ) {
    return journalName() + between + itemName();
  }
  
  public String journalName() {
    return seqSet;
  }
  
  public String itemName() {
    return asItemName( itemNum() );
  }
  
  public int itemNum() {
    return seqNum;
  }
  
  // Use to create next item-name.
  //
  protected String asItemName( int number ) {
    return numFormat.format( number ) + seqSuffix;
  }
  
  // - - - -  Updates  - - - -
  
  // Resets to start item-counter for new journal-name.
  //
  public synchronized void zero() {
    seqNum = 0;
  }
  
  // - - - -  Validity  - - - -
  
  public boolean isValid() {
    // UNSET is compared by reference; this works because invalidate() stores that same constant.
    return seqSet != null && seqSet != UNSET && seqNum >= 0;
  }
  
  public synchronized void invalidate() {
    seqSet = UNSET;
    seqNum = -999;
  }
  
  protected synchronized void invalidateItem() {
    seqNum = -999;
  }
  
  // - - - -  Sequencing  - - - -
  
  public synchronized void nextJournal() throws ServiceIOException {
    if ( seqSet == null ) {
      throw new ServiceIOException( "Null journal-name; not set up" );
    }
    zero();
    // Any other value, including UNSET, switches to setA; the item counter starts again at 0.
    if ( setNames[0].equals( seqSet ) ) {
      seqSet = setNames[1];
    } else {
      seqSet = setNames[0];
    }
  }
  
  public synchronized void nextItem() throws ServiceIOException {
    if ( seqNum < 0 ) {
      throw new ServiceIOException( "Invalid item-number; " + seqNum );
    }
    seqNum += 1;
  }
  
  
  ///////////////////////  SETUP  ///////////////////////
  
  private static String key     = "jrnl.setup";
  private static String label   = "  " + key + ": ";
  
  // Whether setup() traces its scan.
  public boolean logSetup       = BJLogger.willTrace( key );
  
  // Fields containing additional information after setup().
  public boolean isBecoming;
  public boolean isMisnumbered;
  public long lengthSum;
  public int accepted;
  
  // Chooses the marked set and its highest item;
  // Use nextItem() after.
  //
  public synchronized void setup( SyncService sync, boolean rejectBecoming, boolean rejectGaps )
      throws ServiceIOException, SyncFailedException {
    
    // Leaves the sequence invalid unless both a set and at least one item are found; the public
    // info fields are reset for each call.
    invalidate();
    isMisnumbered = false;
    isBecoming = false;
    lengthSum = 0;
    accepted = 0;
    
    if ( logSetup ) { BJLogger.addLine( label + "------" ); }
    
    // Use set w/ marker-file; ensure no set has another of its type
    //
    String chosenSet = chooseSetName( sync, setNames, rejectBecoming );
    if ( logSetup ) { BJLogger.addLine( label + "chosenSet = " + chosenSet ); }
    if ( chosenSet == null ) {
      return;
    }
    
    // Determine highest item-name-number.
    //
    int chosenNum = chooseHighestItem( sync, chosenSet, rejectGaps );
    if ( logSetup ) {
      BJLogger.addLine( label + "chosenNum = " + chosenNum );
      BJLogger.addLine( label + "accepted: " + accepted + ", lengthSum: " + lengthSum );
      BJLogger.addLine( label + "becoming: " + isBecoming + ", misnumbered: " + isMisnumbered );
    }
    if ( chosenNum < 0 ) {
      return;
    }
    
    seqSet = chosenSet;
    seqNum = chosenNum;
  }
  
  // - - - -  Select Set-name w/ Marker  - - - -
  
  private String chooseSetName( SyncService sync, String[] dirNames, boolean rejectBecoming )
      throws ServiceIOException {
    // ...throws ServiceIOException if more than one set has the same marker.
    
    String becomingDir  = scanForUniqueItem( sync, dirNames, BECOMING );
    
    // Got a "becoming" set-name?
    //
    if ( becomingDir != null ) {
      // A "becoming" marker takes priority over "active", because it marks an activation that was
      // not finished.
      isBecoming = true;
      if ( rejectBecoming ) {
        throw new ServiceIOException( "Invalid state: ", becomingDir, BECOMING );
      }
      return becomingDir;
    }
    
    // Select the one w/ a marker-file.
    //
    return scanForUniqueItem( sync, dirNames, ACTIVE );
  }
  
  private String scanForUniqueItem( SyncService sync, String[] dirNames, String itemName )
      throws ServiceIOException {
    
    String dirFound = null;
    for ( int i = 0 ;  i < dirNames.length ;  i++ ) {
      String trialDir = dirNames[i];
      if ( trialDir != null && trialDir.length() != 0 ) {
        // Empty or null directory names are skipped. Finding the same marker in a second set
        // throws an exception, so the result is unique or null.
        if ( sync.fileExists( trialDir, itemName ) ) {
          if ( dirFound != null ) {
            String partialMsg = ( "Item: " + itemName + ", found first in: " + dirFound + " reappears at: " );
            throw new ServiceIOException( partialMsg, trialDir, itemName );
          }
          dirFound = trialDir;
        }
      }
    }
    
    // Could still be null.
    //
    return dirFound;
  }
  
  // - - - -  Determine item-number  - - - -
  
  private int chooseHighestItem( SyncService sync, String setName, boolean rejectGaps )
      throws ServiceIOException, SyncFailedException {
    
    // Get prefix & suffix for item-name.
    //
    String exemplar = asItemName( 0 );
    // With the exemplar "c0000.cap", starting is "c" and ending is ".cap".
    int index = exemplar.indexOf( '0' );
    String starting = exemplar.substring( 0, index );
    index = exemplar.lastIndexOf( '0' );  // includes zero
    String ending = exemplar.substring( index + 1 );
    
    Iterator<BJBERemoteFile> iter = sync.iterator( setName, false );
    int highest = -1;
    accepted = 0;
    while ( iter.hasNext() ) {
      BJBERemoteFile item = iter.next();
      if ( logSetup ) { BJLogger.addLine( label + item ); }
      if ( item != null && ! item.getIsFolder() ) {
        String stripped = stripped( item.getName(), starting, ending );
        if ( stripped.length() == 0 ) {
          continue;
        }
        try {
          int value = Integer.parseInt( stripped );
          highest = Math.max( highest, value );
          // accepted counts the names that parsed, and only positive sizes are added to lengthSum.
          accepted += 1;
          long len = item.getSize();
          if ( len > 0 ) {
            lengthSum += len;
          }
        } catch ( NumberFormatException ignored ) {
          // Not a journal item.
        }
      }
    }
    
    if ( accepted == 0 ) {
      return -999;
    }
    
    // Items 0, 1 and 3 give highest 3 and accepted 3, which differs from the 4 expected, so the
    // set is flagged as misnumbered.
    if ( accepted != ( highest + 1 ) ) {
      isMisnumbered = true;
    }
    
    if ( rejectGaps && isMisnumbered ) {
      String message = ( "Misnumbered journal sequence for " + setName + ": expected " + ( highest + 1 ) + " items, got " + accepted
          + ", total bytes: " + lengthSum );
      throw new SyncFailedException( message );
    }
    
    return highest;
  }
  
  private String stripped( String item, final String starting, final String ending ) {
    if ( item.startsWith( starting ) && item.endsWith( ending ) ) {
      final int after = item.length() - ending.length();
      // For example, "c0012.cap" yields "0012", which parses as 12. Names that do not match yield
      // "" and are skipped.
      return item.substring( starting.length(), after );
    }
    return "";
  }
  
  ///////////////////////  SEQUENCE  ///////////////////////
  
  // - - - -  Activate a set after recovering all backups  - - - -
  
  // Removes "becoming" markers in all sets, marks this set "becoming", then activates.
  //
  protected synchronized void activateJournal( SyncService sync ) throws IOException {
    if ( !isValid() ) { throw new IOException( "Can't activate an invalid JournalSequence" + this ); }
    
    // The set is marked "becoming" first, so if this is interrupted, setup() will still choose it.
    deleteFromAllSets( sync, BECOMING );
    sync.createMarkerForSure( journalName(), BECOMING );
    
    finishActivation( sync );
  }
  
  // Removes *.becoming; leaves *.active
  //
  protected synchronized void finishActivation( SyncService sync ) throws IOException {
    if ( !isValid() ) { throw new IOException( "Can't activate an invalid JournalSequence" + this ); }
    
    String journalName = journalName();
    
    deleteFromAllSets( sync, ACTIVE );
    sync.createMarkerForSure( journalName, ACTIVE );
    
    // The "becoming" marker is removed only after "active" has been created in this set.
    sync.deleteFile( journalName, BECOMING );
  }
  
  private void deleteFromAllSets( SyncService sync, String itemName ) throws IOException {
    String[] dirNames = setNames;
    for ( int i = 0 ;  i < dirNames.length ;  i++ ) {
      sync.deleteFile( dirNames[i], itemName );
    }
  }
  
}
