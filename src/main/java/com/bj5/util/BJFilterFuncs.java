package com.bj5.util;

import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbFilter;
import com.veldero.util.BJContinuumBuSetFuncs;

import ixmeza.io.FileForker;
import ixmeza.io.MacRoman;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

public class BJFilterFuncs implements FilenameFilter  {
   
   // static finals are here, variables follow
  private static final long MILLIS_PER_DAY = 86400000;
  
  /*
   * The Type and Compare index numbers are both reference indexes, so that the
   * values for each can be stored compactly elsewhere.
   */
  public final static int TYPE_FILENAME = 0;
  public final static int TYPE_FOLDERNAME = 1;
  public final static int TYPE_DATEMOD = 2;
  public final static int TYPE_DATECREATE = 3;
  public final static int TYPE_LABEL = 4;
  public final static int TYPE_SIZE = 5;
  public final static int TYPE_EXTEN = 6;
  public final static int TYPE_VISIBILITY = 7;
  public final static int TYPE_TYPECODE = 8;
  public final static int TYPE_CREATECODE = 9;
  public final static int TYPE_FULLPATH = 10;
  public final static int TYPE_FOLDERDATEMOD = 11;
  public final static int TYPE_FOLDERDATECREATE = 12;
  
  /* FILE_xxx, SIZE_xxx, VIS_xxx and DATE_xxx are the compare-against constants.
   *  
   *   PUT ANY NEW ITEMS ON THE END BECAUSE STORED FILTERS USE THESE
   *   REFERENCE VALUES!
   */
  public final static int FILE_IS = 0; 
  public final static int FILE_CONTAINS = 1; 
  public final static int FILE_STARTWITH = 2; 
  public final static int FILE_ENDWITH = 3; 
  public final static int FILE_NOTIS = 4; 
  public final static int FILE_NOTCONTAIN = 5; 
  public final static int FILE_NOTSTARTWITH = 6; 
  public final static int FILE_NOTENDWITH = 7;
  public final static int FILE_REGEX = 8; 
  public final static int FILE_NOTREGEX = 9;
  
  /**
   * OP_xxx, SIZE_xxx and VIS_xxx reuse the numbers 0 and 1 already taken by FILE_xxx. Which set a
   * stored number belongs to depends on the filter's type.
   */
  public final static int OP_IS = 0;
  public final static int OP_ISNOT = 1;
  
  public final static int SIZE_LESSTHAN = 0; 
  public final static int SIZE_GREATERTHAN = 1; 
  
  public final static int VIS_VISIBLE = 0; 
  public final static int VIS_NOTVISIBLE = 1; 
  
 
  
  public final static int DATE_TODAY = 0; 
  public final static int DATE_WITHIN = 1;
  public final static int DATE_BEFORE = 2;
  public final static int DATE_AFTER = 3;
  public final static int DATE_EXACT = 4;
  
  public final static int DATE_NOTTODAY = 5;
  public final static int DATE_NOTWITHIN = 6;
  public final static int DATE_NOTEXACT = 7;
  
  
  /* Within Values are a fixed list of days, weeks, and months that the filter funcs
   * class defines ahead of time so that it doesn't have to calculate them every time.
   */
  public final static int WTHN_DAY = 0; 
  public final static int WTHN_2DAYS = 1;
  public final static int WTHN_3DAYS = 2;
  public final static int WTHN_WEEK = 3;
  public final static int WTHN_2WEEKS = 4;
  public final static int WTHN_3WEEKS = 5;
  public final static int WTHN_MONTH = 6;
  public final static int WTHN_2MONTHS = 7;
  public final static int WTHN_3MONTHS = 8;
  public final static int WTHN_6MONTHS = 9;
 
  private static final boolean DEVMODE = false;
  
  /**
   * A separator character cannot occur inside a single file name, so it can delimit entries in the
   * extension and folder-name strings without clashing with any name.
   */
  private static final char ITEMSEPARATOR = File.separatorChar;
  
  // short names of the filter types and compare ops, indexed by their codes
  private static final String[] typeNames = { "fileName", "fldrName", "dateMod", "dateCreate", "label", "size", "exten", "vis",
	  "typeCode", "createCode", "fullPath", "fldrMod", "fldrCreate" };
  
  /**
   * The names follow the FILE_xxx codes only, so an op from another set shows the file-op name
   * with the same number: DATE_WITHIN (1) shows as "has".
   */
  private static final String[] compareNames = { "is", "has", "start", "end", "isn't", "hasn't", "startNOT", "endNOT", "regex", "regexNOT" };


  /**
   * Codes outside the table come back as the number itself, e.g. 42 gives "42", so codes without a
   * name still print.
   */
  private static String nameFor(final int code, final String[] names) {
	  return (code >= 0 && code < names.length) ? names[code] : String.valueOf(code);
  }
  
  public static String typeName(final int typeCode) {
	  return nameFor(typeCode, typeNames);
  }
  
  public static String compareName(final int compareCode) {
	  return nameFor(compareCode, compareNames);
  }
  

  
  /**
   * Probes String.matches once. A missing method, or any other Error or Exception during the
   * probe, reports no regex support. The constructor stores the result, and the regex compares on
   * that instance depend on it.
   */
  public static boolean isRegExAvailable() {
    try {
      String lvRegExTest = "aaab";
      lvRegExTest.matches("a*b");
      return true;
    }
    catch (NoSuchMethodError nsme) {
      System.out.println("RegEx support not available: " + nsme.getMessage());
      return false;
    }
    catch (Error err) {
      System.out.println("RegEx support not available: " + err.getMessage());
      return false;
    }
    catch (Exception e) {
    	System.out.println("RegEx support not available: " + e.getMessage());
    	return false;
    }
  }
  
  /**
   * <p>
   * Returns the size in bytes of the pFile's resource fork, if it has one. Any errors returns 0.
   * The calculation is not dependent on any MBTK library methods.
   * </p>
   * @param pFile
   * @return 
   */
  public static long calcSizeOfRsrcFork(final File pFile)
  {
    long lvSizeToReturn = 0;
    try {
      // "..namedfork/rsrc" under a file's path is the macOS way to reach its resource fork as a
      // plain file. For a file without a fork, or on other systems, it does not exist and the size
      // stays 0.
      final File lvRsrcFork = new File(pFile, "..namedfork/rsrc");
      if (lvRsrcFork.exists() && lvRsrcFork.isFile()) {
        lvSizeToReturn = lvRsrcFork.length();
      }
    }
    catch (Exception e) {
      System.out.println("calcSizeOfRsrcFork() Exception: " + e.getMessage());
    }
    return lvSizeToReturn;
  }
  
  /**
   * <p>
   * Checks if the new Filter Vector in pNewVect is the same as the filter
   * vector in pOrigVect.  All it does is call pOrigVect.equals(pNewVect);
   * two null vectors count as the same.
   * </p>
   * @return true if the filter vectors are the same, false if they are different
   */
  public static boolean isOrigVectSameAsNewVect(Vector<BJdbFilter> pOrigVect, Vector<BJdbFilter> pNewVect)
  {
    if ((pOrigVect == null) || (pNewVect == null)) {
      if (pOrigVect == null) {
        if (pNewVect == null) { return true; } 
        else { return false; }
      }
      else {
        return false;
      }
    }
    else {
      // Vector.equals compares element by element, in order, using BJdbFilter.equals, so the same
      // filters in a different order count as different.
      return pOrigVect.equals(pNewVect);
    }
  }
  
  

  private long ivCleanTodayMillis = 0;
  private int ivWithinVal = 0;
  private long ivWthn_Day = 0;
 
  private long ivWthn_2Days = 0;
  private long ivWthn_3Days = 0;
  private long ivWthn_Week = 0;
  private long ivWthn_2Weeks = 0;
  private long ivWthn_3Weeks = 0;
  private long ivWthn_Month = 0;
  private long ivWthn_2Months = 0;
  private long ivWthn_3Months = 0;
  private long ivWthn_6Months = 0;

  private boolean ivRegExAvail = true;

  private int ivFilteredFileCount = 0;
  private long ivFilteredFileBytes = 0;
  private int ivFilteredFolderCount = 0;

  // instances of the extension filters
  // MUST ALWAYS END WITH ITEM SEPARATOR CHAR
  private String ivExtsInclude = null;
  private String ivExtsExclude = null;
  private String ivFldrNameExclude = null;
 
  
  
  
/**
 * <p>
 * Default constructor.  Creates the date longs for the days, 
 * weeks, and months so they don't need to be re-calculated
 * for each and every file that passes through the pre-filter
 * step.  Instead they can run against these values.
 * </p>
 * <p>
 * This means that if a gather session is going on long enough
 * for different days to come on, then those files would not
 * be accurately represented!
 * </p>
 *
 */
public BJFilterFuncs() {
  // The within-thresholds are taken from the moment of construction with the time of day kept.
  // Today's mark, by contrast, is cut back to local midnight. Both stay fixed for the life of the
  // instance.
  GregorianCalendar lvNow = new GregorianCalendar();
  ivCleanTodayMillis = cleanMillisByRemovingTime(lvNow.getTime().getTime());
  
  // set the days up
  lvNow.add(Calendar.DATE, -1);
  // Each add is cumulative on the same calendar, giving now minus 1, 2 and 3 days.
  ivWthn_Day = lvNow.getTime().getTime();
  lvNow.add(Calendar.DATE, -1);
  ivWthn_2Days = lvNow.getTime().getTime();
  lvNow.add(Calendar.DATE, -1);
  ivWthn_3Days = lvNow.getTime().getTime();
  
  // set the weeks up
  lvNow = new GregorianCalendar();
  // Adding -1 to WEEK_OF_MONTH moves back seven days, so the three steps give now minus 7, 14 and
  // 21 days.
  lvNow.add(Calendar.WEEK_OF_MONTH, -1);
  ivWthn_Week = lvNow.getTime().getTime();
  lvNow.add(Calendar.WEEK_OF_MONTH, -1);
  ivWthn_2Weeks = lvNow.getTime().getTime();
  lvNow.add(Calendar.WEEK_OF_MONTH, -1);
  ivWthn_3Weeks = lvNow.getTime().getTime();
 
  // set the months up
  lvNow = new GregorianCalendar();
  // These are calendar months, not fixed day counts. From the 31st of a month, one month back
  // lands on the last day of the shorter previous month.
  lvNow.add(Calendar.MONTH, -1);
  ivWthn_Month = lvNow.getTime().getTime();
  lvNow.add(Calendar.MONTH, -1);
  ivWthn_2Months = lvNow.getTime().getTime();
  lvNow.add(Calendar.MONTH, -1);
  ivWthn_3Months = lvNow.getTime().getTime();
  // The calendar already stands three months back, so three more gives the six-month threshold.
  lvNow.add(Calendar.MONTH, -3);
  ivWthn_6Months = lvNow.getTime().getTime();
  
  ivRegExAvail = isRegExAvailable();
}
 
  /**
   * <p>
   * Compares the leaf name (or the full path, for TYPE_FULLPATH filters) of the
   * forker's file with the filter value, ignoring case except for regex compares.
   * </p>
   * @param pForker
   * @param pFilter
   * @return
   */
  public boolean filterThisFinderName(FileForker pForker, BJdbFilter pFilter)
  {
    try {
      String ivFinderName = "";
      // pForker.getLeafName() or isolate from path below
      if (pFilter.getType() == BJFilterFuncs.TYPE_FULLPATH) {
        // TYPE_FULLPATH compares the forker's whole pathname, so STARTWITH and ENDWITH work on the
        // path. Every other type uses just the leaf name.
        ivFinderName = pForker.getPathname().getPath();  
      }
      else {
        ivFinderName = pForker.getLeafName(); 
      }
      
      if (ivFinderName == null) { return false; }
      // All plain compares upper-case both sides, so they ignore case. Regex compares use
      // String.matches, which is case-sensitive and must match the whole string: "a*b" matches
      // "aab" but not "xaab". A null filter value throws here and returns false through the catch.
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.FILE_IS:
            return ivFinderName.toUpperCase().equals(pFilter.getValue().toUpperCase());

        case BJFilterFuncs.FILE_CONTAINS:
            return (ivFinderName.toUpperCase().indexOf(pFilter.getValue().toUpperCase()) > -1);

        case BJFilterFuncs.FILE_STARTWITH:
            return ivFinderName.toUpperCase().startsWith(pFilter.getValue().toUpperCase());
            
        case BJFilterFuncs.FILE_ENDWITH:
            return ivFinderName.toUpperCase().endsWith(pFilter.getValue().toUpperCase());

        case BJFilterFuncs.FILE_NOTIS:
            return (!ivFinderName.toUpperCase().equals(pFilter.getValue().toUpperCase()));

        case BJFilterFuncs.FILE_NOTCONTAIN:
            return (ivFinderName.toUpperCase().indexOf(pFilter.getValue().toUpperCase()) < 0);

        case BJFilterFuncs.FILE_NOTSTARTWITH:
            return (!ivFinderName.toUpperCase().startsWith(pFilter.getValue().toUpperCase()));
            
        case BJFilterFuncs.FILE_NOTENDWITH:
            return (!ivFinderName.toUpperCase().endsWith(pFilter.getValue().toUpperCase()));
            
        case BJFilterFuncs.FILE_REGEX:
            // Without regex support, both FILE_REGEX and FILE_NOTREGEX return false. An invalid
            // pattern throws and also returns false through the catch below.
            if (ivRegExAvail) { return (ivFinderName.matches(pFilter.getValue())); }
            else { return false; }
            
        case BJFilterFuncs.FILE_NOTREGEX:
            if (ivRegExAvail) { return (!ivFinderName.matches(pFilter.getValue())); }
            else { return false; }
                        
        default:
          System.out.println("GatherItems.filterThisFinderName() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisFinderName() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisFileName(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisFileName(): " + e.getMessage());
      return false;
    }
  }
  
  /**
   * <p>
   * Same as the preceding function but it does not directly use any MBTK code.
   * Otherwise the same.
   * </p>
   */
  public boolean filterThisFinderNameNO_MBTK(File pFile, BJdbFilter pFilter)
  {
    try {
      String ivFinderName = "";
      // pFile.getName() or the whole path
      if (pFilter.getType() == BJFilterFuncs.TYPE_FULLPATH) {
        // The full path here comes from getAbsolutePath(), so a relative File is resolved against
        // the working directory before comparing.
        ivFinderName = pFile.getAbsolutePath();  
      }
      else {
        ivFinderName = pFile.getName(); 
      }
      
      if (ivFinderName == null) { return false; }
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.FILE_IS:
            return ivFinderName.toUpperCase().equals(pFilter.getValue().toUpperCase());

        case BJFilterFuncs.FILE_CONTAINS:
            return (ivFinderName.toUpperCase().indexOf(pFilter.getValue().toUpperCase()) > -1);

        case BJFilterFuncs.FILE_STARTWITH:
            return ivFinderName.toUpperCase().startsWith(pFilter.getValue().toUpperCase());
            
        case BJFilterFuncs.FILE_ENDWITH:
            return ivFinderName.toUpperCase().endsWith(pFilter.getValue().toUpperCase());

        case BJFilterFuncs.FILE_NOTIS:
            return (!ivFinderName.toUpperCase().equals(pFilter.getValue().toUpperCase()));

        case BJFilterFuncs.FILE_NOTCONTAIN:
            return (ivFinderName.toUpperCase().indexOf(pFilter.getValue().toUpperCase()) < 0);

        case BJFilterFuncs.FILE_NOTSTARTWITH:
            return (!ivFinderName.toUpperCase().startsWith(pFilter.getValue().toUpperCase()));
            
        case BJFilterFuncs.FILE_NOTENDWITH:
            return (!ivFinderName.toUpperCase().endsWith(pFilter.getValue().toUpperCase()));
            
        case BJFilterFuncs.FILE_REGEX:
            if (ivRegExAvail) { return (ivFinderName.matches(pFilter.getValue())); }
            else { return false; }
            
        case BJFilterFuncs.FILE_NOTREGEX:
            if (ivRegExAvail) { return (!ivFinderName.matches(pFilter.getValue())); }
            else { return false; }
                        
        default:
          System.out.println("GatherItems.filterThisFinderName() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisFinderName() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisFileName(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisFileName(): " + e.getMessage());
      return false;
    }
  }
  
  /*
   * The calling function must check the TYPE itself if it needs to discern between FILE and FOLDER dates!
   */
  public boolean filterThisDate(FileForker pForker, BJdbFilter pFilter)
  {
    try {
      long ivFilterMillis = 0;
      long ivRawFileMillis = 0;
      long ivCleanFileMillis = 0;
      
      // TYPE_DATEMOD and TYPE_FOLDERDATEMOD read the modification time. Every other type,
      // including TYPE_DATECREATE, reads the creation time.
      if ((pFilter.getType() == BJFilterFuncs.TYPE_DATEMOD) || (pFilter.getType() == BJFilterFuncs.TYPE_FOLDERDATEMOD)) {
        ivRawFileMillis = pForker.getFileInfo(false).getTimeModified();
      }
      else {
    	ivRawFileMillis = pForker.getFileInfo(false).getTimeCreated();  
      }
     

      switch (pFilter.getCompareOp()) {
        // Both sides are cleaned to local midnight, so any time on the same calendar day as the
        // construction day counts as today.
        case BJFilterFuncs.DATE_TODAY:
            ivCleanFileMillis = cleanMillisByRemovingTime(ivRawFileMillis);
            return (ivCleanTodayMillis == ivCleanFileMillis) ? true : false; 

        case BJFilterFuncs.DATE_WITHIN:
            try {
              // The filter value is the WTHN_xxx code as text, e.g. "6" for within a month.
              ivWithinVal = Integer.parseInt(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_WITHIN NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            return isDateWithin(ivRawFileMillis, ivWithinVal);
            
        case BJFilterFuncs.DATE_BEFORE:
            try {
              // This compares the file's raw time, not its cleaned day, so the value acts as an
              // exact instant.
              ivFilterMillis = Long.parseLong(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_BEFORE NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            return (ivRawFileMillis < ivFilterMillis) ? true : false;
            
        case BJFilterFuncs.DATE_AFTER:
            // The filter value is taken as local midnight of the chosen day. Adding 86,400,000 ms
            // (24 × 60 × 60 × 1000) moves the limit to midnight of the next day, so a file passes
            // only if it is later than the end of the chosen day.
            try {
            	// add one day (in millis) so that the filter day itself is not counted as after
              ivFilterMillis = Long.parseLong(pFilter.getValue()) + (MILLIS_PER_DAY);
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_AFTER NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            return (ivRawFileMillis > ivFilterMillis) ? true : false;
            
        case BJFilterFuncs.DATE_EXACT:
            try {
              // The file time is cut to local midnight and compared for equality with the raw
              // value. The stored value must therefore be exactly that midnight in the current
              // time zone, and any other time of day never matches.
              ivFilterMillis = Long.parseLong(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_EXACT NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            ivCleanFileMillis = cleanMillisByRemovingTime(ivRawFileMillis);
            return (ivCleanFileMillis == ivFilterMillis) ? true : false;
            
        case BJFilterFuncs.DATE_NOTTODAY:
            ivCleanFileMillis = cleanMillisByRemovingTime(ivRawFileMillis);
            return (ivCleanTodayMillis != ivCleanFileMillis) ? true : false;

        case BJFilterFuncs.DATE_NOTWITHIN:
            try {
              ivWithinVal = Integer.parseInt(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_WITHIN NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            return !isDateWithin(ivRawFileMillis, ivWithinVal);
            
        case BJFilterFuncs.DATE_NOTEXACT:
            try {
              ivFilterMillis = Long.parseLong(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_NOTEXACT NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            ivCleanFileMillis = cleanMillisByRemovingTime(ivRawFileMillis);
            return (ivCleanFileMillis != ivFilterMillis) ? true : false;
            
        default:
          System.out.println("GatherItems.filterThisDate() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisDate() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisDate(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisDate(): " + e.getMessage());
      return false;
    }
  }

  /*
   * Same as filterThisDate(), but always uses the modification date of a plain File.
   */
  public boolean filterThisModDateNO_MBTK(File pFile, BJdbFilter pFilter)
  {
    try {
      long ivFilterMillis = 0;
      
      long ivRawFileMillis = pFile.lastModified();
      long ivCleanFileMillis = 0;
      
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.DATE_TODAY:
            ivCleanFileMillis = cleanMillisByRemovingTime(ivRawFileMillis);
            return (ivCleanTodayMillis == ivCleanFileMillis) ? true : false; 

        case BJFilterFuncs.DATE_WITHIN:
            try {
              ivWithinVal = Integer.parseInt(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_WITHIN NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            return isDateWithin(ivRawFileMillis, ivWithinVal);
            
        case BJFilterFuncs.DATE_BEFORE:
            try {
              ivFilterMillis = Long.parseLong(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_BEFORE NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            return (ivRawFileMillis < ivFilterMillis) ? true : false;
            
        case BJFilterFuncs.DATE_AFTER:
            try {
            	// add one day (in millis) so that the filter day itself is not counted as after
              ivFilterMillis = Long.parseLong(pFilter.getValue()) + (MILLIS_PER_DAY);
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_AFTER NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            return (ivRawFileMillis > ivFilterMillis) ? true : false;
            
        case BJFilterFuncs.DATE_EXACT:
            try {
              ivFilterMillis = Long.parseLong(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_EXACT NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            ivCleanFileMillis = cleanMillisByRemovingTime(ivRawFileMillis);
            return (ivCleanFileMillis == ivFilterMillis) ? true : false;
            
        case BJFilterFuncs.DATE_NOTTODAY:
            ivCleanFileMillis = cleanMillisByRemovingTime(ivRawFileMillis);
            return (ivCleanTodayMillis != ivCleanFileMillis) ? true : false;

        case BJFilterFuncs.DATE_NOTWITHIN:
            try {
              ivWithinVal = Integer.parseInt(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_WITHIN NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            return !isDateWithin(ivRawFileMillis, ivWithinVal);
            
        case BJFilterFuncs.DATE_NOTEXACT:
            try {
              ivFilterMillis = Long.parseLong(pFilter.getValue());
            }
            catch (NumberFormatException nfe) {
              System.out.println("filterThisDate() DATE_NOTEXACT NumberFormatException for : " +
                  pFilter.getValue() + ".  Message: " + nfe.getMessage());
              return false;
            }
            ivCleanFileMillis = cleanMillisByRemovingTime(ivRawFileMillis);
            return (ivCleanFileMillis != ivFilterMillis) ? true : false;
            
        default:
          System.out.println("GatherItems.filterThisDate() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisDate() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisDate(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisDate(): " + e.getMessage());
      return false;
    }
  }

  
  
  /**
   * <p>
   * Gets the file size and filter size, divides by 1024 to get the K size of the files,
   * then performs the filtering. Returns true if the file passes the sieve, false
   * otherwise.
   * </p>
   * @param pForker
   * @param pFilter
   * @return
   */
  public boolean filterThisSize(FileForker pForker, BJdbFilter pFilter)
  {
    try {
      long ivFileSize = 0;
      
      // file size in KB, data fork plus resource fork
      ivFileSize = (pForker.length(true) + pForker.length(false)) / 1024;  
     
      // Sizes are whole kilobytes, truncated by integer division: 1023 bytes is 0 KB and 1500
      // bytes is 1 KB. A file under 1024 bytes therefore passes SIZE_LESSTHAN 1 and fails
      // SIZE_GREATERTHAN 0.
      if (ivFileSize < 0) { return false; }
      
      // The filter value is in KB. A non-numeric value throws and ends in the catch below,
      // returning false. A negative value also returns false.
      long ivFilterSize = Long.valueOf(pFilter.getValue());
      if (ivFilterSize < 0) { return false; }
      
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.SIZE_LESSTHAN:
            return (ivFileSize < ivFilterSize);

        case BJFilterFuncs.SIZE_GREATERTHAN:
            return (ivFileSize > ivFilterSize);

                    
        default:
          System.out.println("GatherItems.filterThisSize() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisSize() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisSize(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisSize(): " + e.getMessage());
      return false;
    }
  }
 
  
  /**
   * <p>
   * Same as the preceding function but doesn't use any MBTK directly.
   * </p>
   */
  public boolean filterThisSizeNO_MBTK(File pFile, BJdbFilter pFilter)
  {
    try {
      long ivFileSize = 0;
      
      // file size in KB, data fork plus resource fork
      ivFileSize = (pFile.length() + calcSizeOfRsrcFork(pFile)) / 1024;  
     
      // The same KB truncation applies as in filterThisSize(). The resource fork comes from
      // calcSizeOfRsrcFork(), so a file without one adds 0.
      if (ivFileSize < 0) { return false; }
      
      long ivFilterSize = Long.valueOf(pFilter.getValue());
      if (ivFilterSize < 0) { return false; }
      
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.SIZE_LESSTHAN:
            return (ivFileSize < ivFilterSize);

        case BJFilterFuncs.SIZE_GREATERTHAN:
            return (ivFileSize > ivFilterSize);

                    
        default:
          System.out.println("GatherItems.filterThisSize() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisSize() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisSize(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisSize(): " + e.getMessage());
      return false;
    }
  }
  
  
  /**
   * <p>
   * Checks whether the file is visible or hidden, as the filter asks.
   * </p>
   * @param pForker - the file forker for the file you want
   * @param pFilter - the filter that you want the info compared with
   * @return - return true if the file passes the filter sieve, false if it does not
   */
  public boolean filterThisVisibility(FileForker pForker, BJdbFilter pFilter)
  {
    try {
      
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.VIS_VISIBLE:
            return (!pForker.isHidden());

        case BJFilterFuncs.VIS_NOTVISIBLE:
            return (pForker.isHidden());
           
        default:
          System.out.println("GatherItems.filterThisVisibility() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisVisibility() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisVisibility(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisVisibility(): " + e.getMessage());
      return false;
    }
  }
  
  
  /**
   * <p>
   * Take the supplied file name and gets its extension, then compares it with the supplied
   * extension.
   * </p>
   * @param pForker - the file forker for the file you want
   * @param pFilter - the filter that you want the info compared with
   * @return - return true if the file passes the filter sieve, false if it does not
   */
  public boolean filterThisExtension(FileForker pForker, BJdbFilter pFilter)
  {
    try {
      String ivFinderName = pForker.getLeafName().toLowerCase();
      if (ivFinderName == null) { return false; }
      
      String ivCode = pFilter.getValue().toLowerCase();
      if (ivCode == null) { return false; }
      // make sure there is a dot before the given extension
      if (!ivCode.startsWith(".")) { ivCode = ("." + ivCode); }
      
      // Both sides are lowercased and compared with endsWith, so "JPG" matches "photo.jpg". A
      // two-part value such as "tar.gz" also matches here, unlike in accept().
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.OP_IS:
            return (ivFinderName.endsWith(ivCode));

        case BJFilterFuncs.OP_ISNOT:
            return (!ivFinderName.endsWith(ivCode));
           
        default:
          System.out.println("GatherItems.filterThisExtension() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisExtension() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisExtension(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisExtension(): " + e.getMessage());
      return false;
    }
  }

  /**
   * <p>
   * Same as filterThisExtension() but works on a plain File.
   * </p>
   * @param pFile
   * @param pFilter
   * @return
   */
  public boolean filterThisExtensionNO_MBTK(File pFile, BJdbFilter pFilter)
  {
    try {
      String ivFinderName = pFile.getName().toLowerCase();
      if (ivFinderName == null) { return false; }
      
      String ivCode = pFilter.getValue().toLowerCase();
      if (ivCode == null) { return false; }
      // make sure there is a dot before the given extension
      if (!ivCode.startsWith(".")) { ivCode = ("." + ivCode); }
      
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.OP_IS:
            return (ivFinderName.endsWith(ivCode));

        case BJFilterFuncs.OP_ISNOT:
            return (!ivFinderName.endsWith(ivCode));
           
        default:
          System.out.println("GatherItems.filterThisExtension() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisExtension() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisExtension(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisExtension(): " + e.getMessage());
      return false;
    }
  }
  
  
  /**
   * <p>
   * Gets the type code of the file, then compares it with the supplied type code.
   * OP_IS returns true when they are equal, OP_ISNOT when they differ.
   * </p>
   * @param pForker - the file forker for the file you want
   * @param pFilter - the filter that you want the info compared with
   * @return - return true if the file passes the filter sieve, false if it does not
   */
  public boolean filterThisTypeCode(FileForker pForker, BJdbFilter pFilter)
  {
    try {
      String ivCode = MacRoman.getOSTypeString(pForker.getFileInfo(false).getFileType());
      if (ivCode == null) { return false; }
      
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.OP_IS:
            // This is an exact, case-sensitive compare with the four-character code string, so
            // "APPL" does not match "appl".
            return (ivCode.equals(pFilter.getValue()));

        case BJFilterFuncs.OP_ISNOT:
            return (!ivCode.equals(pFilter.getValue()));
           
        default:
          System.out.println("GatherItems.filterThisTypeCode() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisTypeCode() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisTypeCode(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisTypeCode(): " + e.getMessage());
      return false;
    }
  }

  
  /**
   * <p>
   * Gets the creator code of the file, then compares it with the supplied creator code.
   * OP_IS returns true when they are equal, OP_ISNOT when they differ.
   * </p>
   * @param pForker - the file forker for the file you want
   * @param pFilter - the filter that you want the info compared with
   * @return - return true if the file passes the filter sieve, false if it does not
   */
  public boolean filterThisCreatorCode(FileForker pForker, BJdbFilter pFilter)
  {
    try {
      String ivCode = MacRoman.getOSTypeString(pForker.getFileInfo(false).getFileCreator());
      if (ivCode == null) { return false; }
      
      switch (pFilter.getCompareOp()) {
        case BJFilterFuncs.OP_IS:
            // As with type codes, the compare is exact and case-sensitive.
            return (ivCode.equals(pFilter.getValue()));

        case BJFilterFuncs.OP_ISNOT:
            return (!ivCode.equals(pFilter.getValue()));
           
        default:
          System.out.println("GatherItems.filterThisCreatorCode() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          BJLogger.addLine("GatherItems.filterThisCreatorCode() was passed a Filter type that is not currently being handled: " + pFilter.getType());
          return false;
      }
    }
    catch (Exception e) {
      System.out.println("Caught exception in filterThisCreatorCode(): " + e.getMessage());
      BJLogger.addLine("Caught exception in filterThisCreatorCode(): " + e.getMessage());
      return false;
    }
  }
  
  
  /*
   * Rebuilds the date from year, month and day only, so hours, minutes, seconds and
   * millis are 0 in the returned long.
   */
  private long cleanMillisByRemovingTime(long pDirtyMillis)
  {
    GregorianCalendar ivDirtyCal = new GregorianCalendar();
    ivDirtyCal.setTime(new Date(pDirtyMillis));
    // The date is rebuilt in the default time zone, so the result is local midnight: 14:30:25.500
    // becomes 00:00:00.000 of the same local day.
    GregorianCalendar ivCleanCal = new GregorianCalendar(ivDirtyCal.get(Calendar.YEAR), ivDirtyCal.get(Calendar.MONTH), ivDirtyCal.get(Calendar.DATE),
        0, 0, 0);
    return ivCleanCal.getTime().getTime();
  }
  
  
  /**
   * pWithinType is a WTHN_xxx code, not a count of days: 3 means within a week. The test is
   * strictly later than the threshold. A code outside 0..9 returns false, so DATE_NOTWITHIN with
   * such a code returns true.
   */
  private boolean isDateWithin(long pDateToCheck, int pWithinType)
  {
    switch (pWithinType) {
      case BJFilterFuncs.WTHN_DAY:
          return (pDateToCheck > ivWthn_Day);
      case BJFilterFuncs.WTHN_2DAYS:
          return (pDateToCheck > ivWthn_2Days);
      case BJFilterFuncs.WTHN_3DAYS:
          return (pDateToCheck > ivWthn_3Days);
      case BJFilterFuncs.WTHN_WEEK:
          return (pDateToCheck > ivWthn_Week);
      case BJFilterFuncs.WTHN_2WEEKS:
          return (pDateToCheck > ivWthn_2Weeks);
      case BJFilterFuncs.WTHN_3WEEKS:
          return (pDateToCheck > ivWthn_3Weeks);
      case BJFilterFuncs.WTHN_MONTH:
          return (pDateToCheck > ivWthn_Month);
      case BJFilterFuncs.WTHN_2MONTHS:
          return (pDateToCheck > ivWthn_2Months);
      case BJFilterFuncs.WTHN_3MONTHS:
          return (pDateToCheck > ivWthn_3Months);
      case BJFilterFuncs.WTHN_6MONTHS:
          return (pDateToCheck > ivWthn_6Months);              
          
      default:
        System.out.println("isDateWithin() was passed a Value type that is not currently being handled: " + pWithinType);
        BJLogger.addLine("isDateWithin() was passed a Filter type that is not currently being handled: " + pWithinType);
        return false;
    }  
  }
  
  
  /**
   * <p>
   * Builds the list of builtin filters: the special BJ settings filter, the
   * Continuum/Time Machine filters, and extra test filters when
   * "test.filters" is set.
   * </p>
   * @return
   */
  public static List<BJdbFilter> builtinFilters() {
	  // The order is the settings-folder filter, then the Continuum filters, then the test
	  // filters. doMakeFilterArrayForItem() puts this whole list ahead of all user filters.
	  List<BJdbFilter> filterList = new ArrayList<>();
	  
	  // handle the special BJ settings items
	  BJdbFilter item = specialBjSettingsFilter();
	  if (item != null) {
		  filterList.add(item);
	  }
	  
	  // if running with Continuum, exclude the BU set directory
	  BJContinuumBuSetFuncs.addSpecialTMFilters(filterList);
	  
	  
	  // any extra test stuff
	  if (BJConfig.getUserOrConfigBoolean("test.filters", false)) {
		  // Time Machine placeholder filter
		  item = new BJdbFilter(BJFilterFuncs.TYPE_FOLDERNAME, BJFilterFuncs.FILE_STARTWITH, "NotMe");
		  item.setComments("Builtin - Time Machine placeholder");
		  filterList.add(item);
		  
		  File baseDir = new File(CoreBridge.coreWorkspace().userHome(), "Public");

		  PathnameSetFilter filter = new PathnameSetFilter(BJConfig.isTMAware());
		  filter.add(new File(baseDir, "Caches"));
		  filter.add(new File(baseDir, "Ignored"));
		  filter.add(new File(baseDir, "Logs"));
		  
		  filterList.add(filter);
	  }
	  
	  return filterList;
  }
  
  
  /**
   * <p>
   * Returns a full path filter for BJ's main settings folder: an ends-with
   * compare when BJConfig.isTMAware(), an exact compare otherwise.
   * </p>
   * @return
   */
  private static BJdbFilter specialBjSettingsFilter() {
	  // With TM awareness, any full path ending in the settings-folder path matches, not only the
	  // folder itself. Without it, only the exact path matches. Both compares ignore case.
	  int op = BJConfig.isTMAware() ? BJFilterFuncs.FILE_ENDWITH : BJFilterFuncs.FILE_IS;
	  String pathname = BJUserDataDirs.sharedInstance().getMainFolder().getAbsolutePath();
	  return new BJdbFilter(BJFilterFuncs.TYPE_FULLPATH, op, pathname);
  }
  
  
  
  /**
   * <p>
   * Returns a list of all the default filters for the program, which are:
   * </p>
   * <ol>
   * <li>Adobe "NeverBackup" folders (special version 2 only)</li>
   * <li>iTunes Music folders and multimedia files (special versions 2 and 3 only)</li>
   * <li>iPod/iPhone Update files</li>
   * <li>Library/Caches folders</li>
   * <li>Disk images</li>
   * <li>Apps prior to OSX</li>
   * <li>OSX applications</li>
   * <li>Cache files: .cache, followed by special search patterns
   * in other areas like the FireFox cache files.</li>
   * </ol>
   * @return
   */
  public static Vector<BJdbFilter> defaultFilters() {
    Vector<BJdbFilter> lvVect = new Vector<BJdbFilter>();
    BJdbFilter lvFilter = null;
   

    // The multimedia and iTunes filters are added only for special version ids 2 and 3, and the
    // Adobe folder only for 2. Everything after this block is added for every version.
    if (BJConfig.bjkSpecialVersionId() == BJConstants.VRSN_ADOBE || BJConfig.bjkSpecialVersionId() == BJConstants.VRSN_BSTNCLLG) {
      
      if (BJConfig.bjkSpecialVersionId() == BJConstants.VRSN_ADOBE) {
        // adobe
        lvFilter = new BJdbFilter();
        lvFilter.setType(BJFilterFuncs.TYPE_FOLDERNAME);
        lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
        lvFilter.setValue("NeverBackup");
        lvFilter.setComments("Default - Standard Adobe Folder");
        lvVect.add(lvFilter);
      }
      
      // iTunes Music
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_FOLDERNAME);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue("iTunes Music");
      lvFilter.setComments("Default - iTunes Music");
      lvVect.add(lvFilter);
      
      // Multimedia
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".mp3");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".m4a");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".m4p");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".mov");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".mpeg");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".mpg");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".jpg");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".jpeg");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".gif");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".wav");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".wmv");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".wma");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".avi");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".aif");
      lvFilter.setComments("Default - Multimedia");
      lvVect.add(lvFilter);
      
      // iTunes, iPhone, iPod
      lvFilter = new BJdbFilter();
      lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
      lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
      lvFilter.setValue(".itc");
      lvFilter.setComments("Default - iTunes Cover Art");
      lvVect.add(lvFilter);
    
    
    }
    
    // iPhone & iPod updates
    lvFilter = new BJdbFilter();
    // Extension values are stored with their leading dot. dealtWithOptimization() would add the
    // dot if it were missing.
    lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue(".ipsw");
    lvFilter.setComments("Default - iPod/iPhone Software Update");
    lvVect.add(lvFilter);
    
    // Caches
    lvFilter = new BJdbFilter();
    // FILE_ENDWITH on the full path ignores case, so any folder whose path ends in
    // "library/caches" matches, not only one particular user's.
    lvFilter.setType(BJFilterFuncs.TYPE_FULLPATH);
    lvFilter.setCompareOp(BJFilterFuncs.FILE_ENDWITH);
    lvFilter.setValue("Library/Caches");
    lvFilter.setComments("Default - Standard Caches Folders");
    lvVect.add(lvFilter);
    
    // Disk Images
    lvFilter = new BJdbFilter();
    lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue(".iso");
    lvFilter.setComments("Default - disk image file");
    lvVect.add(lvFilter);
    
    lvFilter = new BJdbFilter();
    lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue(".dmg");
    lvFilter.setComments("Default - disk image file");
    lvVect.add(lvFilter);
    
    lvFilter = new BJdbFilter();
    lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue(".vmdk");
    lvFilter.setComments("Default - disk image file");
    lvVect.add(lvFilter);
    
    // VMWare
    lvFilter = new BJdbFilter();
    lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue(".vmwarevm");
    lvFilter.setComments("Default - disk image file");
    lvVect.add(lvFilter);
    
    // Parallels
    lvFilter = new BJdbFilter();
    lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue(".hdd");
    lvFilter.setComments("Default - disk image file");
    lvVect.add(lvFilter);
    
    // SparseImage
    lvFilter = new BJdbFilter();
    lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue(".sparseimage");
    lvFilter.setComments("Default - disk image file");
    lvVect.add(lvFilter);
    
    // OS9 applications
    lvFilter = new BJdbFilter();
    // This compares the file type code, not a name, so it matches applications whatever they are
    // called.
    lvFilter.setType(BJFilterFuncs.TYPE_TYPECODE);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue("APPL");
    lvFilter.setComments("Default - OS9 Applications");
    lvVect.add(lvFilter);
    
    // Applications
    lvFilter = new BJdbFilter();
    lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue(".app");
    lvFilter.setComments("Default - OSX Applications");
    lvVect.add(lvFilter);
    
    
    // Cache Files and the Firefox Cache special folder
    lvFilter = new BJdbFilter();
    lvFilter.setType(BJFilterFuncs.TYPE_EXTEN);
    lvFilter.setCompareOp(BJFilterFuncs.OP_IS);
    lvFilter.setValue(".cache");
    lvFilter.setComments("Default - Other Cache Files");
    lvVect.add(lvFilter);
    
    lvFilter = new BJdbFilter();
    lvFilter.setType(BJFilterFuncs.TYPE_FULLPATH);
    lvFilter.setCompareOp(BJFilterFuncs.FILE_REGEX);
    // String.matches must cover the whole path, so the leading ".+" absorbs everything up to
    // "/Firefox/". This filter only takes effect when regex support is available.
    lvFilter.setValue(".+/Firefox/Profiles/.+\\.default/Cache");
    lvFilter.setComments("Default - Firefox Cache");
    lvVect.add(lvFilter);
    
    return lvVect;
  }
 
  
  
//*******************************************************************************
  //        FILE NAME FILTER CALLBACK
  //*******************************************************************************

  /***
   * <p>
   * FilenameFilter callback. Returns false for items that are filtered out by
   * the extension include/exclude lists or the excluded folder names, and
   * counts them in the filtered stats; everything else is accepted and left
   * for further screening.
   * </p>
   */
  public boolean accept(File dir, String name) {
    // Checks run in a fixed order: the include list, then the exclude list, then the folder names.
    // The first check that rejects counts the item once and returns false.
    try {
      // do extension checks first
      if (ivExtsInclude != null && !new File(dir, name).isDirectory()) {
        // When an include list exists, a name with no dot cannot be on it, so it is filtered out
        // and counted.
        int ivExtIndexOfLastDot = name.lastIndexOf('.');
        if (ivExtIndexOfLastDot < 0) {
          // increment filtered stats
          incrementStatsCounters(new File(dir, name));
          return false;
        }

        // Only the text from the last dot on is used, lowercased, so "Photo.Tar.JPG" yields ".jpg"
        // and a two-part extension such as ".tar.gz" is never seen whole here. The lookup wraps it
        // in separators on both sides. With an include list of "/.jpg/.gif/" (separator '/'),
        // "/.jpg/" is found, but ".jp" is not, because "/.jp/" is not a substring. The last entry
        // only matches once doMakeFilterArrayForItem() has appended the closing separator, so
        // accept() expects that method to have run first.
        String ivExtsScratchString = name.substring(ivExtIndexOfLastDot).toLowerCase();
        // be sure this check always starts with the separator and the leading dot of the extension!
        if (!ivExtsInclude.contains((ITEMSEPARATOR + ivExtsScratchString + ITEMSEPARATOR)) )  {
          // increment filtered stats
          incrementStatsCounters(new File(dir, name));
          return false;
        }
      }

      if (ivExtsExclude != null) {
        int ivExtIndexOfLastDot = name.lastIndexOf('.');
        if (ivExtIndexOfLastDot >= 0) {
	        // Exclusion uses the same separator-wrapped lookup as the include list. A name without
	        // a dot is never excluded here.
	        String ivExtsScratchString = name.substring(ivExtIndexOfLastDot).toLowerCase();
	        // be sure this check always starts with the separator and the leading dot 
	        // of the extension!
	        if (ivExtsExclude.contains((ITEMSEPARATOR + ivExtsScratchString + ITEMSEPARATOR))) {
	          // increment filtered stats
	          incrementStatsCounters(new File(dir, name));
	          return false;
	        }
        }
      }
      
      // now check the excluded folder names
      if (ivFldrNameExclude != null) {
        File ivFldrNameScratchFile = new File(dir, name);
        if (ivFldrNameScratchFile.isDirectory()) {
          // Only directories are checked here, and the name is upper-cased before the lookup, so
          // entries in this string must be stored upper-case after a separator.
          if (ivFldrNameExclude.contains((ITEMSEPARATOR + name.toUpperCase()))) {
            // increment filtered stats
            incrementStatsCounters(new File(dir, name));
            return false;
          }
        }
      }
      
      // this is the default - all files are accepted here, and any further
      // screening will be done in the main process
      return true;
    } catch (Exception e) {
      // Any failure while screening lets the item through rather than dropping it, so only later
      // filtering can remove it then.
      BJLogger.addLine("Filter.accept() exception: " + e.getMessage());
      return true;
    }
  }

  /*
   * Counts a filtered item: folders by number, files by number and bytes.
   */
  private void incrementStatsCounters(File pItem) {
    if (pItem.isDirectory()) {
      ivFilteredFolderCount++;
    }
    else {
      ivFilteredFileCount++;
      // Bytes are the data fork plus the resource fork and are counted only for files. A folder
      // adds to the folder count alone.
      ivFilteredFileBytes += (pItem.length() + calcSizeOfRsrcFork(pItem));
    }

  }

  /**
   * Builds the array in this order: builtins first, then the global, set and item filters, each in
   * its vector's order. Null vectors are skipped. Extension filters are removed from the array and
   * folded into the include/exclude strings instead.
   */
  public BJdbFilter[] doMakeFilterArrayForItem(Vector<BJdbFilter> pGlblFilters, Vector<BJdbFilter> pSetFilters,
      Vector<BJdbFilter> pItemFilters)
      throws Exception {
    // merges the builtin, global, set and item filters into one array;
    // extension filters go into the include/exclude strings instead

    Vector<BJdbFilter> lvCleanedFilters = new Vector<BJdbFilter>();
    
    // the builtins are always added first
    List<BJdbFilter> builtins = BJFilterFuncs.builtinFilters();
    // The builtins are fetched fresh on every call, so changes to the config or settings folder
    // show up in the next array built.
    BJLogger.addTrace("filters.list.builtin", "funcs: " + builtins);
    lvCleanedFilters.addAll(builtins); 
    
    Vector<BJdbFilter> lvCurVector = null;

    // add each set in turn
    lvCurVector = pGlblFilters;
    if (lvCurVector != null) {
      for (BJdbFilter lvFilter : lvCurVector) {
        if (!dealtWithOptimization(lvFilter)) {
          lvCleanedFilters.add(lvFilter);
        }
      }
    }
    lvCurVector = pSetFilters;
    if (lvCurVector != null) {
      for (BJdbFilter lvFilter : lvCurVector) {
        if (!dealtWithOptimization(lvFilter)) {
          lvCleanedFilters.add(lvFilter);
        }
      }
    }
    lvCurVector = pItemFilters;
    if (lvCurVector != null) {
      for (BJdbFilter lvFilter : lvCurVector) {
        if (!dealtWithOptimization(lvFilter)) {
          lvCleanedFilters.add(lvFilter);
        }
      }
    }

    // now create the array of a proper size
    int lvArraySize = lvCleanedFilters.size();
    // Null, not an empty array, is returned when nothing is left. This happens when there are no
    // builtins and every other filter was an extension filter.
    if (lvArraySize <= 0) {
      return null;
    }
    BJdbFilter[] lvFilterArrayToReturn = new BJdbFilter[lvArraySize]; 
    
    int lvCurLine = 0;
    for (BJdbFilter lvFilter : lvCleanedFilters) {
      lvFilterArrayToReturn[lvCurLine] = lvFilter;
      lvCurLine++;
    }

    if (ivExtsInclude != null) {
      // This runs after every extension filter has been folded in. The lowercasing therefore
      // covers values added in any case, and the appended separator closes the last entry.
      // accept() relies on both. The strings live on the instance and are only ever added to here
      // and in dealtWithOptimization().
      ivExtsInclude = (ivExtsInclude.toLowerCase() + ITEMSEPARATOR);
    }

    if (ivExtsExclude != null) {
      ivExtsExclude = (ivExtsExclude.toLowerCase() + ITEMSEPARATOR);
    }

    return lvFilterArrayToReturn;
  }

  
  /*
   * Extension filters are folded into the include/exclude strings used by accept();
   * returns true if the filter was handled that way.
   */
  private boolean dealtWithOptimization(BJdbFilter pFilter) {
    // Extension filters are consumed here and never appear in the array returned by
    // doMakeFilterArrayForItem().
    if (pFilter.getType() == BJFilterFuncs.TYPE_EXTEN) {
      String lvExt = null;
      // A missing dot is added so that entries always read ".ext", the form accept() builds from a
      // file name. Case is left as given here and lowered later in doMakeFilterArrayForItem().
      if (pFilter.getValue().startsWith(".")) {
        lvExt = pFilter.getValue();
      }
      else { lvExt = ("." + pFilter.getValue()); }

      // OP_IS means "leave out files with this extension", so the extension lands on the exclude
      // list. Any other op puts it on the include list, after which accept() drops every file
      // whose extension is not listed. For example, ".dmg" with OP_IS makes the exclude string
      // "/.dmg", and "jpg" with OP_ISNOT makes the include string "/.jpg".
      if (pFilter.getCompareOp() == BJFilterFuncs.OP_IS) {
        // add to exclude list
        if (ivExtsExclude == null) {
          ivExtsExclude = (ITEMSEPARATOR + lvExt);
        }
        else {
          ivExtsExclude += (ITEMSEPARATOR + lvExt);
        }
      }
      else {
        // add to include list
        if (ivExtsInclude == null) {
          ivExtsInclude = (ITEMSEPARATOR + lvExt);
        }
        else {
          ivExtsInclude += (ITEMSEPARATOR + lvExt);
        }
      }

      return true;
    }
    else {
      return false;
    }

  }
 
  
  /**
   * <p>
   * Gets the total FILES that have been filtered by the filter accept method in this
   * class.
   * </p>
   * @return
   */
  public int getFilesFiltered()
  {
    return ivFilteredFileCount;
  }
  
  
  /**
   * <p>
   * Gets the total BYTE COUNT of the files that have been filtered by the filter accept method in this
   * class.
   * </p>
   * @return
   */
  public long getFileBytesFiltered()
  {
    return ivFilteredFileBytes;
  }


}
