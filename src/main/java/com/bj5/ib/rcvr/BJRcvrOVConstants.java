package com.bj5.ib.rcvr;

/**
 * Stored as byte codes: 0 means not taken from the deleted table, and 1 to 4 give the reason it
 * was.
 */
public interface BJRcvrOVConstants {

   // Constants for determination of "from deleted table" FIT reason

   byte FRCDLT_NO		 			  = 0;  // not in "deleted" table
   byte FRCDLT_REMOVED_FROM_SET	   = 1;  // removed from backup set
   byte FRCDLT_FILTERED			  = 2;  // filtered item type
   byte FRCDLT_OLD_DEL_DATE		   = 3;  // its last backup delete date is too old
   byte FRCDLT_HITCNTRLIMIT		   = 4;  // limit on # of changed files reached

}
