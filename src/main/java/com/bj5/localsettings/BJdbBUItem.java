/*
 * Holds the settings for one backup item. The path constructor checks that the file exists,
 * records its path and file-or-folder type, and copies the current revision, deletion and link
 * options from the shared prefs. The no-argument constructor keeps the field defaults. Getters and
 * setters expose every field directly, with no checks. Items sort by full path ignoring case.
 * Equality depends on the temp flag: a temp item is compared by relative path type, relative path
 * and pending action, which are also the three values hashCode combines; any other pair falls back
 * to identity.
 */
package com.bj5.localsettings;

import com.bj5.core.BJConfig;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Represents one Backup Item, part of the Settings DB.
 */

public class BJdbBUItem implements Cloneable, Comparable, Serializable {
    /**
     * Changing this makes items serialized under the current value unreadable. The transient
     * permission-error array is never stored.
     */
    static private final long serialVersionUID = 4L;
    
	/**
	 * Orders by full path ignoring case, so "/Data" and "/data" compare as 0. Objects of any other
	 * type also compare as 0.
	 */
	public int compareTo(Object o) {
		if(o instanceof BJdbBUItem) {
			BJdbBUItem lvIncoming = (BJdbBUItem)o;
			// For example "/a/B" sorts before "/a/c", because 'b' is compared with 'c' once case
			// is ignored.
			return getFullPath().compareToIgnoreCase(lvIncoming.getFullPath());
		} else {
			return 0;
		}
	}
	
    @Override
    public String toString() {
      // e.g. "MANU /data/docs" for an item included in manual backups, "AUTO /data/docs"
      // otherwise.
      return strInManualBackups(getIncludeInManualBackups()) + " " + getFullPath();
    }
    
	/**
	 * true gives "MANU" and false gives "AUTO"; toString uses this as its prefix.
	 */
	public static String strInManualBackups(boolean item) {
		return (item) ? "MANU" : "AUTO";
	}
	
	/** Creates a new instance of BJdbBUItem */
	public BJdbBUItem() {
    }	
    
	/**
	 * The ID must be nonzero and the item must exist when this runs. Revision, deletion and link
	 * settings are copied from the shared prefs at this moment, so later pref changes do not reach
	 * this item.
	 */
	public BJdbBUItem(short pUniqueID, File pItem) {
		// The check runs before anything else, so a zero ID fails even for a path that does not
		// exist.
		if(pUniqueID == 0) {
			throw new IllegalArgumentException("UniqueID for Item can not be zero.");
		} else {
			fldITM_UniqueId = pUniqueID;
		}
		if(! pItem.exists()) {
			throw new IllegalArgumentException("Item doesn't exist: " + pItem);
		}
		// In continuum mode the absolute path is kept as given, with links and "." or ".."
		// segments unresolved. Otherwise the canonical form is stored, and failing to obtain it
		// becomes an IllegalArgumentException.
		if(BJConfig.isContinuum()) {
			// For example "/home/u/./docs" is stored as is here, while getCanonicalPath would give
			// "/home/u/docs" with any symbolic links also resolved.
			fldITM_FullPath = pItem.getAbsolutePath();
		} else {
			try {
				fldITM_FullPath = pItem.getCanonicalPath();
			} catch(IOException IOE) {
				throw new IllegalArgumentException("Could not locate Canonical Item.");
			}
		}
		
		// Only file or folder is set here. The other TYP_ values can only come through setType.
		if(pItem.isDirectory()) {
			// File.isDirectory follows symbolic links, so a link that points to a folder is typed
			// TYP_FOLDER, and anything that is not a directory becomes TYP_FILE.
			fldITM_Type = TYP_FOLDER;
		} else {
			fldITM_Type = TYP_FILE;
		}
		// The returned prefs are used without a null check, so a null here ends the constructor
		// with a NullPointerException.
		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		fldITM_RevOption        = lvPrefs.getRevOpt();
		fldITM_RevOpt1Copies    = lvPrefs.getRevOpt1Copies();
		fldITM_RevOpt2Copies    = lvPrefs.getRevOpt2Copies();
		fldITM_RevOpt2Days      = lvPrefs.getRevOpt2Days();
		fldITM_DelOption        = lvPrefs.getDelOpt();
		fldITM_DelOpt1Days      = lvPrefs.getDelOpt1Days();
		fldITM_DelOpt2DaysAll   = lvPrefs.getDelOpt2DaysAll();
		fldITM_DelOpt2DaysRevs  = lvPrefs.getDelOpt2DaysRevs();
		fldITM_ResolveAliases   = lvPrefs.getRslvAlias();
		fldITM_FollowSymLinks   = lvPrefs.getRslvSymLink();
		fldITM_DontRecompress   = lvPrefs.getDontRecompress();
		fldITM_IncludeInManualBackups = true;   // a new Item is always included
	}
	
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the filter vector, the calendars
        // and the byte arrays with the original; changing one through a getter changes the other.
        return super.clone();
    }
    
    @Override 
	public boolean equals(Object obj) {
    	if(obj == null) return false;
    	if(obj instanceof BJdbBUItem) {
    		BJdbBUItem lvNewItem = (BJdbBUItem)obj;
    		// Only one side needs the temp flag. For example, a temp item with RLTVPATH_HOME,
    		// PNDACTN_ADD and relative path "Documents" equals a non-temp item with the same three
    		// values, even when their full paths differ.
    		if( (getIsTempItem()) || (lvNewItem.getIsTempItem()) ) {
		    	if(getRltvPathType() == lvNewItem.getRltvPathType()) {
		        	if(getPendActnType() == lvNewItem.getPendActnType()) {
		        		if(getRltvPathPath().equals(lvNewItem.getRltvPathPath())) return true;
		        	}
		    	}
		    	return false;   // when either item is temp, they are equal only if relative path type, path and pending action match
    		}
    	}
    	// The class extends Object directly, so for two non-temp items this is identity: separate
    	// items with identical fields are not equal.
    	return super.equals(obj);
	}
    
    @Override
    public int hashCode() {
    	// Built from the same three fields that temp equality compares, so temp items that are
    	// equal hash alike. For example type 1 and action 2 give 31*1+2 = 33, and the result is
    	// 31*33 = 1023 plus the path's hash.
    	int lvHash = 31 * getRltvPathType() + getPendActnType();
    	String lvPath = getRltvPathPath();
    	// A null relative path adds 0 instead of calling hashCode on it.
    	return 31 * lvHash + ((lvPath == null) ? 0 : lvPath.hashCode());
    }
    
    /**
     * Read by equals, so it decides whether this item is compared by relative path data or by
     * identity.
     */
    public boolean getIsTempItem() {
    	return fldITM_IsTempItem;
    }

    /**
     * Changing the flag on an item already held in a collection changes its equality but not its
     * hash.
     */
    public void setIsTempItem(boolean pBool) {
    	fldITM_IsTempItem = pBool;
    }
    
	public File getFullPathAsFile () { 
		// A new File is built from the stored string on each call, and the path is not checked for
		// existence.
		return new File (getFullPath());
	}
    
    public String getFullPath() {
        return fldITM_FullPath;
    }
    public void setFullPath(String pField) {
        fldITM_FullPath = pField;
    }
    
    public String getItemName() {
        return fldITM_ItemName;
    }
    public void setItemName(String pField) {
        fldITM_ItemName = pField;
    }
    
    public String getVolume() {
        return fldITM_Volume;
    }
    public void setVolume(String pField) {
        fldITM_Volume = pField;
    }
    
    public String getComputerName() {
        return fldITM_ComputerName;
    }
    public void setComputerName(String pField) {
        fldITM_ComputerName = pField;
    }
    
    public String getUsername() {
        return fldITM_Username;
    }
    public void setUsername(String pField) {
        fldITM_Username = pField;
    }
    
    public String getPassword() {
        return fldITM_Password;
    }
    public void setPassword(String pField) {
        fldITM_Password = pField;
    }
    
    public String getZone() {
        return fldITM_Zone;
    }
    public void setZone(String pField) {
        fldITM_Zone = pField;
    }
    
    public boolean getRemoteVol() {
        return fldITM_RemoteVol;
    }
    public void setRemoteVol(boolean pField) {
        fldITM_RemoteVol = pField;
    }
    
    public int getRevOption() {
        return fldITM_RevOption;
    }
    public void setRevOption(int pField) {
        fldITM_RevOption = pField;
    }
    
    public int getRevOpt1Copies() {
        return fldITM_RevOpt1Copies;
    }
    public void setRevOpt1Copies(int pField) {
        fldITM_RevOpt1Copies = pField;
    }
    
    public int getDelOption() {
        return fldITM_DelOption;
    }
    public void setDelOption(int pField) {
        fldITM_DelOption = pField;
    }
    
    public int getDelOpt1Days() {
        return fldITM_DelOpt1Days;
    }
    public void setDelOpt1Days(int pField) {
        fldITM_DelOpt1Days = pField;
    }
    
    public boolean getResolveAliases() {
        return fldITM_ResolveAliases;
    }
    public void setResolveAliases(boolean pField) {
        fldITM_ResolveAliases = pField;
    }
    
    public boolean getFollowSymLinks() {
        return fldITM_FollowSymLinks;
    }
    public void setFollowSymLinks(boolean pField) {
        fldITM_FollowSymLinks = pField;
    }
	
	/**
	 * Only TYP_FOLDER counts. TYP_RCMMND, TYP_SPTLGHT and TYP_SVDSRCH items return false.
	 */
	public boolean getIsFolder() {
		if(getType()==TYP_FOLDER) {
			return true;
		} else {
			return false;
		}
	}

    public int getType() {
        return fldITM_Type;
    }
    public void setType(int pField) {
        fldITM_Type = pField;
    }
    
    public boolean getDontRecompress() {
        return fldITM_DontRecompress;
    }
    public void setDontRecompress(boolean pField) {
        fldITM_DontRecompress = pField;
    }
    
    public String getAScrpBefore() {
        return fldITM_AScrpBefore;
    }
    public void setAScrpBefore(String pField) {
        fldITM_AScrpBefore = pField;
    }
    
    public String getAScrpAfter() {
        return fldITM_AScrpAfter;
    }
    public void setAScrpAfter(String pField) {
        fldITM_AScrpAfter = pField;
    }
    
    /**
     * Returns the live vector, not a copy. setFilters stores the caller's vector, so changes
     * through either side are seen here.
     */
    public Vector<BJdbFilter> getFilters() {
	return fldITM_Filters;
    }
    
    public void setFilters(Vector<BJdbFilter> pField) {
        fldITM_Filters = pField;
    }
    /**
     * Appends to whatever vector setFilters last stored.
     */
    public boolean addFilter(BJdbFilter pFilter )  {
        return fldITM_Filters.add(pFilter);
    }
    
    public int getDelOpt2DaysAll() {
        return fldITM_DelOpt2DaysAll;
    }
    public void setDelOpt2DaysAll(int pField) {
        fldITM_DelOpt2DaysAll = pField;
    }
    
    public int getDelOpt2DaysRevs() {
        return fldITM_DelOpt2DaysRevs;
    }
    public void setDelOpt2DaysRevs(int pField) {
        fldITM_DelOpt2DaysRevs = pField;
    }
    
    public int getRevOpt2Copies() {
        return fldITM_RevOpt2Copies;
    }
    public void setRevOpt2Copies(int pField) {
        fldITM_RevOpt2Copies = pField;
    }
    
    public int getRevOpt2Days() {
        return fldITM_RevOpt2Days;
    }
    public void setRevOpt2Days(int pField) {
        fldITM_RevOpt2Days = pField;
    }
    
    public long getScanFltBytes() {
        return fldITM_ScanFltBytes;
    }
    public void setScanFltBytes(long pField) {
        fldITM_ScanFltBytes = pField;
    }
    
    public int getScanFltFiles() {
        return fldITM_ScanFltFiles;
    }
    public void setScanFltFiles(int pField) {
        fldITM_ScanFltFiles = pField;
    }
    
    public int getScanFltFolders() {
        return fldITM_ScanFltFolders;
    }
    public void setScanFltFolders(int pField) {
        fldITM_ScanFltFolders = pField;
    }
    
    public boolean getScanPrmssnErrs() {
        return fldITM_ScanPrmssnErrs;
    }
    public void setScanPrmssnErrs(boolean pField) {
        fldITM_ScanPrmssnErrs = pField;
    }
    
    public int getScanStatus() {
        return fldITM_ScanStatus;
    }
    public void setScanStatus(int pField) {
        fldITM_ScanStatus = pField;
    }
    
    public long getScanTtlBytes() {
        return fldITM_ScanTtlBytes;
    }
    public void setScanTtlBytes(long pField) {
        fldITM_ScanTtlBytes = pField;
    }
    
    public int getScanTtlFiles() {
        return fldITM_ScanTtlFiles;
    }
    public void setScanTtlFiles(int pField) {
        fldITM_ScanTtlFiles = pField;
    }
    
    public int getScanTtlFolders() {
        return fldITM_ScanTtlFolders;
    }
    public void setScanTtlFolders(int pField) {
        fldITM_ScanTtlFolders = pField;
    }
    
    public int getSelectorType() {
        return fldITM_SelectorType;
    }
    public void setSelectorType(int pField) {
        fldITM_SelectorType = pField;
    }
    
	/**
	 * The File constructor never stores 0 here, but the no-argument constructor leaves 0 and this
	 * setter takes any short, 0 included.
	 */
	public short getUniqueId() {
        return fldITM_UniqueId;
    }
    public void setUniqueId(short pField) {
        fldITM_UniqueId = pField;
    }
	
    public boolean getIncludeInManualBackups() {
        return fldITM_IncludeInManualBackups;
    }
    public void setIncludeInManualBackups(boolean pField) {
        fldITM_IncludeInManualBackups = pField;
    }
    
    public boolean getUseCstmFltrs() {
        return fldITM_UseCstmFltrs;
    }
    public void setUseCstmFltrs(boolean pField) {
        fldITM_UseCstmFltrs = pField;
    }
        
    public boolean getUseGlblFltrs() {
        return fldITM_UseGlblFltrs;
    }
    public void setUseGlblFltrs(boolean pField) {
        fldITM_UseGlblFltrs = pField;
    }
    
    public boolean getUseSetFltrs() {
        return fldITM_UseSetFltrs;
    }
    public void setUseSetFltrs(boolean pField) {
        fldITM_UseSetFltrs = pField;
    }
    
    public int getRootFitUniqueId() {
        return fldITM_RootFitUniqueId;
    }
    public void setRootFitUniqueId(int pField) {
        fldITM_RootFitUniqueId = pField;
    }
        
	public boolean getIsDeletedFromSet() {
		return fldITM_IsDeletedFromSet;
	}
	
	public void setIsDeletedFromSet(boolean pField) {
		fldITM_IsDeletedFromSet = pField;
	}

	/**
	 * The stored calendar itself is returned, so changing it through the caller changes this
	 * item's timestamp.
	 */
	public GregorianCalendar getTSAdded() {
		return fldITM_TSAdded;
	}
	public void setTSAdded(GregorianCalendar pField) {
		fldITM_TSAdded = pField;
	}
	
	public GregorianCalendar getTSModified() {
		return fldITM_TSModified;
	}
	public void setTSModified(GregorianCalendar pField) {
		fldITM_TSModified = pField;
	}
	
	public GregorianCalendar getTSDeletedFromSet() {
		return fldITM_TSDeletedFromSet;
	}
	public void setTSDeletedFromSet(GregorianCalendar pField) {
		fldITM_TSDeletedFromSet = pField;
	}
    
    /**
     * The field is transient, so this is null after deserialization until set again.
     */
    public String[] getScanPrmssnErrArray() {
        return ivScanPrmssnErrArray;
    }
    public void setScanPrmssnErrArray(String[] pField) {
        ivScanPrmssnErrArray = pField;
    }
    
    /**
     * Returns the stored array, so edits made by the caller change the item's data.
     */
    public byte[] getAliasRefBlob() {
        return fldITM_AliasRefBlob;
    }
    public void setAliasRefBlob(byte[] pField) {
        fldITM_AliasRefBlob = pField;
    }
    
    public short getPendActnType() {
    	return fldITM_PendActnType;
    }
    
    public void setPendActnType(short pField) {
    	fldITM_PendActnType = pField;
    }
        
    public byte[] getPendOrigAliasRefBlob() {
    	return fldITM_PendOrigAliasRefBlob;	
    }
    
    public void setPendOrigAliasRefBlob(byte[] pField) {
    	fldITM_PendOrigAliasRefBlob = pField;
    }
    
    public String getPendOrigFullPath()  {
    	return fldITM_PendOrigFullPath;	
    }
    
    public void setPendOrigFullPath(String pField) {
    	fldITM_PendOrigFullPath = pField;
    }

    public String getRltvPathPath() {	
    	return fldITM_RltvPathPath;
    }
    
    public void setRltvPathPath(String pField) {
    	fldITM_RltvPathPath = pField;
    }
    
    public short getRltvPathType() {
    	return fldITM_RltvPathType;
    }
    
    public void setRltvPathType(short pField){
    	fldITM_RltvPathType = pField;
    }
        
    /**
     * These option values are stored in serialized items. Renumbering them changes the meaning of
     * saved data.
     */
    public static final int DELOPT_DONOTHING = 0;
    public static final int DELOPT_ALLINXDAYS = 1;
    public static final int DELOPT_REVSXDAYSALLXDAYS = 2;
    
    /**
     * fldITM_RevOption starts at REVOPT_KEEP_X_OLDER_OR_X_DAYS, value 3, for items made with the
     * no-argument constructor.
     */
    public static final int REVOPT_REPLACE = 0;
    public static final int REVOPT_KEEP_X_OLDER = 1;
    public static final int REVOPT_KEEP_ALL_OLDER = 2;
    public static final int REVOPT_KEEP_X_OLDER_OR_X_DAYS = 3;
    
    /**
     * The File constructor assigns only TYP_FILE or TYP_FOLDER. The other three reach an item only
     * through setType.
     */
    public static final int TYP_FILE = 0;
	public static final int TYP_FOLDER = 1;
	public static final int TYP_RCMMND = 2;
	public static final int TYP_SPTLGHT = 3;
    public static final int TYP_SVDSRCH = 4;
	
    /**
     * Pending action values are compared with == in equals for temp items and are also part of
     * hashCode.
     */
    public static final short PNDACTN_NONE = 0;
    public static final short PNDACTN_ADD  = 1;
    public static final short PNDACTN_REMOVE = 2;
    public static final short PNDACTN_REPOINT = 3;
    public static final short PNDACTN_SCOPEWIDEN = 4;
    public static final short PNDACTN_SCOPENARROW = 5;
        
    
    /**
     * Compared with == in equals and multiplied into hashCode, so two items with different
     * relative path types are never equal through the temp rule.
     */
    public static final short RLTVPATH_NONE = 0;
    public static final short RLTVPATH_HOME = 1;
    public static final short RLTVPATH_TIMEMACHINE_LATEST = 2;
    
    /**
     * Highest short value, 32767. The constructor rejects only 0, so it accepts this value like
     * any other.
     */
    public final static short TEMP_UNIQUE_ID = Short.MAX_VALUE;
    
	/**
	 * String fields start as "" rather than null.
	 */
	private String fldITM_FullPath = "";
    private String fldITM_ItemName = "";
    private String fldITM_Volume = "";
    private String fldITM_ComputerName = "";
    private String fldITM_Username = "";
    private String fldITM_Password = "";
    private String fldITM_Zone = "";
    private boolean fldITM_RemoteVol;
    
    /**
     * These defaults hold only for the no-argument constructor. The File constructor overwrites
     * the revision and deletion values from the prefs.
     */
    private int fldITM_RevOption = REVOPT_KEEP_X_OLDER_OR_X_DAYS;
    /**
     * Java deserialization does not run these initializers for a Serializable class. Stored values
     * replace them, and a field absent from the stream is left at the Java default of 0, false or
     * null.
     */
    private int fldITM_RevOpt1Copies = 2;
    private int fldITM_RevOpt2Copies = 10;
    private int fldITM_RevOpt2Days = 30;
    
    private int fldITM_DelOption = DELOPT_REVSXDAYSALLXDAYS;
    private int fldITM_DelOpt1Days = 15;
    private int fldITM_DelOpt2DaysAll = 30;
    private int fldITM_DelOpt2DaysRevs = 15;
    private boolean fldITM_ResolveAliases;
    private boolean fldITM_FollowSymLinks;
    private int fldITM_Type = TYP_FILE;
    private boolean fldITM_DontRecompress;
    private String fldITM_AScrpBefore = "";
    private String fldITM_AScrpAfter = "";
    /**
     * Each instance starts with its own empty vector, so addFilter works without a prior
     * setFilters.
     */
    private Vector<BJdbFilter> fldITM_Filters = new Vector<BJdbFilter>();
    
    private long fldITM_ScanTtlBytes;
    private int fldITM_ScanTtlFiles;
    private int fldITM_ScanTtlFolders;
    private long fldITM_ScanFltBytes;
    private int fldITM_ScanFltFiles;
    private int fldITM_ScanFltFolders;
    private boolean fldITM_ScanPrmssnErrs;
    private int fldITM_ScanStatus = 0;
    private int fldITM_SelectorType;
	/**
	 * Stays 0 for the no-argument constructor, the one value the File constructor rejects.
	 */
	private short fldITM_UniqueId;
    /**
     * False for the no-argument constructor. The File constructor sets it to true.
     */
    private boolean fldITM_IncludeInManualBackups;
    
    /**
     * The File constructor does not touch these three flags, so both constructors start with all
     * filter sets enabled.
     */
    private boolean fldITM_UseCstmFltrs = true;
    private boolean fldITM_UseGlblFltrs = true;
    private boolean fldITM_UseSetFltrs = true;
	
    private int fldITM_RootFitUniqueId;
    private boolean fldITM_IsDeletedFromSet;
    private boolean fldITM_IsTempItem;
	
	/**
	 * Added and modified times default to when this object was created. The deleted-from-set time
	 * stays null until it is set.
	 */
	private java.util.GregorianCalendar fldITM_TSAdded = new java.util.GregorianCalendar();
	/**
	 * Each field gets its own calendar, built one after the other, so the added and modified times
	 * can differ by a few milliseconds and are not the same object.
	 */
	private java.util.GregorianCalendar fldITM_TSModified = new java.util.GregorianCalendar();
	private java.util.GregorianCalendar fldITM_TSDeletedFromSet;
    private byte[] fldITM_AliasRefBlob;
        
    /**
     * A new item has no pending action and no relative path type.
     */
    private short fldITM_PendActnType = PNDACTN_NONE;
    /**
     * The pending alias blob starts null while the pending original path starts as "".
     */
    private byte[] fldITM_PendOrigAliasRefBlob;
    private String fldITM_PendOrigFullPath = "";
    
    /**
     * The relative path type, the relative path and the pending action are the only fields
     * hashCode reads, so changing any of them while the item is in a hash-based collection leaves
     * it stored under its old hash.
     */
    private short fldITM_RltvPathType = RLTVPATH_NONE;
    private String fldITM_RltvPathPath = "";
    
    /**
     * Marked transient, so this array is left out of the serialized form.
     */
    private transient String[] ivScanPrmssnErrArray;
}
