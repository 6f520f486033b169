/*
 * Holds one outline row. It is either a catalog item built from a FinderItem result row, or a
 * revision-only entry built from ItemRevision values that reuses its item's ID, parent and name.
 * The ibOVcol methods turn fields into display strings and values, which the data source reaches
 * by column identifier. Children are fetched on first request through the data source's shared
 * instance, as folder contents for folders and as revision entries for other items, and are then
 * cached in the record.
 */
package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSPopUpButtonCell;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class BJRcvrOVFITrecord extends NSObject implements BJRcvrOVConstants {
	private static final long serialVersionUID = 1L;
	private final static boolean DEVMODE = false;
	//finderItem based
	private int ivUniqueID; 
	private int ivParentID;
	private short ivBuSetID;
	private short ivBuItemID;
	private String ivName;
	private long ivLastModSecs;
	private long ivLastBackedUpSecs;
	private long ivLastBytesReal;
	private Date ivToDeleteDate;
	private boolean ivAFolder;
	private boolean ivIsPackage;
	private byte ivDltForce;
	private byte ivDltApprCntr;
	private Date ivDltEventDate;
	private int ivDltEventSessID;
	private short ivNumberOfRevs;
	private long ivBytesTotalStored;
	//finderItemRevision based
	private boolean ivIsRevRecordOnly;
	/**
	 * Holds the IRV_BackedUpSessID passed in by fetchRevs; stays 0 for FinderItem records.
	 */
	private int ivRevSyncCode;
	//non-listed
	private NSMutableArray ivChildren = null;
	/**
	 * Both the date and the time use the short style.
	 */
	private DateFormat ivDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
	/**
	 * Short date-only style, used for the delete date and the delete-event date.
	 */
	private DateFormat ivDateOnlyFrmt = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * Default-locale number format, limited to one fraction digit by the constructor, so sizes
	 * show as, for example, 1.5 KB.
	 */
	private NumberFormat ivByteFormatter = NumberFormat.getInstance();
	private int ivFirstBUSessID;

	private BJRcvrOVFITrecord(){
		super();
		ivByteFormatter.setMaximumFractionDigits(1);		
	}
	/**
	 * Reads FinderItem columns by name, so the query must select all of them, as the data source's
	 * SELECT * does; a null result set gives null.
	 */
	public static BJRcvrOVFITrecord makeRecordFromFITResultSet(ResultSet pRsltSet) throws SQLException {
		if(pRsltSet == null)return null;
		BJRcvrOVFITrecord lvRecToReturn = new BJRcvrOVFITrecord();
		lvRecToReturn.ivUniqueID = pRsltSet.getInt("FIT_UniqueID");
		lvRecToReturn.ivParentID = pRsltSet.getInt("FIT_ParentID");
		lvRecToReturn.ivBuSetID = pRsltSet.getShort("FIT_BuSetID");
		lvRecToReturn.ivBuItemID = pRsltSet.getShort("FIT_BuItemID");
		lvRecToReturn.ivName = pRsltSet.getString("FIT_Name");
		lvRecToReturn.ivLastModSecs = pRsltSet.getLong("FIT_LastModSecs");
		lvRecToReturn.ivLastBackedUpSecs = pRsltSet.getLong("FIT_LastBackedUpSecs");
		lvRecToReturn.ivLastBytesReal = pRsltSet.getLong("FIT_LastBytesReal");
		lvRecToReturn.ivToDeleteDate = pRsltSet.getDate("FIT_ToDeleteDate");
		lvRecToReturn.ivAFolder = pRsltSet.getBoolean("FIT_AFolder");
		lvRecToReturn.ivIsPackage = pRsltSet.getBoolean("FIT_IsPackage");
		lvRecToReturn.ivFirstBUSessID = pRsltSet.getInt("FIT_FirstBUSessID");
		lvRecToReturn.ivDltForce = pRsltSet.getByte("FIT_DltForce");
		lvRecToReturn.ivDltApprCntr = pRsltSet.getByte("FIT_DltApprCntr");
		lvRecToReturn.ivDltEventDate = pRsltSet.getDate("FIT_DltEventDate");
		lvRecToReturn.ivDltEventSessID = pRsltSet.getInt("FIT_DltEventSessID");
		lvRecToReturn.ivNumberOfRevs = pRsltSet.getShort("FIT_NumberOfRevs");
		lvRecToReturn.ivBytesTotalStored = pRsltSet.getLong("FIT_BytesTotalStored");
		lvRecToReturn.ivIsRevRecordOnly = false;
		
		return lvRecToReturn;
	}
	/**
	 * The sync code also becomes the first-backup session ID. The folder flag and revision count
	 * keep their defaults, so the outline never treats this record as expandable.
	 */
	public static BJRcvrOVFITrecord makeRecordFromItemRev(int pUniqueId,int pParentId,String pName,
			int pSyncCode,long pBackedUpTS,long pLastModTS,long pBytesReal){
		BJRcvrOVFITrecord lvRecToReturn = new BJRcvrOVFITrecord();
		lvRecToReturn.ivUniqueID = pUniqueId;
		lvRecToReturn.ivParentID = pParentId;
		lvRecToReturn.ivName = pName;
		lvRecToReturn.ivRevSyncCode = pSyncCode;
		lvRecToReturn.ivFirstBUSessID = pSyncCode;
		lvRecToReturn.ivLastBackedUpSecs = pBackedUpTS;
		lvRecToReturn.ivLastModSecs = pLastModTS;  
		lvRecToReturn.ivLastBytesReal = pBytesReal;  
		lvRecToReturn.ivIsRevRecordOnly = true;
		return lvRecToReturn;
	}
	public void awakeFromNib() {
	}

	//getting methods
	public int getUniqueID(){
		return ivUniqueID;
	}
	public boolean getAFolder(){
		return ivAFolder;
	}
	//---------------
	//column displays
	//---------------
	protected String ibOVcolName(){
		return ivName;
	}
	protected String ibOVcolModDate(){
		if(ivAFolder) return "";
		// Folders show a blank; for other items the stored value is passed to Date, which reads it
		// as milliseconds since the epoch.
		Date lvDate = new Date(ivLastModSecs);
		return ivDateFormat.format(lvDate);
	}
	protected String ibOVcolToDeleteDate(){
		if(ivToDeleteDate == null) return "";
		return ivDateOnlyFrmt.format(ivToDeleteDate);
	}
	protected String ibOVcolLastBuDate(){
		if(ivAFolder) return "";
		Date lvDate = new Date(ivLastBackedUpSecs);
		return ivDateFormat.format(lvDate);
	}
	protected Object ibOVcolBuDatePopup(){
		if(ivAFolder) return null;
		if(ivIsRevRecordOnly) return null;
		NSPopUpButtonCell lvCell = new NSPopUpButtonCell(ivName); //placeholder items
		lvCell.setTitle(ivName);
		lvCell.addItem("111");
		lvCell.addItem("222");
		return lvCell;
	}
	protected String ibOVcolSizeOrigStored(){
		if(ivAFolder) return "";
		float lvDisplayOrig = 0.0f;
		String lvSuffix = "";
		// The thresholds are strict: 1024 bytes stays in bytes, 1536 shows as 1.5 KB and 3145728
		// shows as 3 MB.
		if(ivLastBytesReal > 1048576L){
			lvDisplayOrig = ((float)ivLastBytesReal)/1048576.0f;
			lvSuffix = " MB";
		}else if (ivLastBytesReal > 1024L) {
			lvDisplayOrig = ((float)ivLastBytesReal)/1024.0f;
			lvSuffix = " KB";
		}else {
			lvDisplayOrig = ((float)ivLastBytesReal);
			lvSuffix = " B";
		}
		return ivByteFormatter.format(lvDisplayOrig)+lvSuffix; 
	}

	protected boolean ibOVcolIsPackage(){
		return ivIsPackage;
	}
	protected byte ibOVcolDltForce(){
		return ivDltForce;
	}
	protected byte ibOVcolDltApprCntr(){
		return ivDltApprCntr;
	}
	protected String ibOVcolDltEventDate(){
		if(ivDltEventDate == null) return "";
		return ivDateOnlyFrmt.format(ivDltEventDate);
	}
	protected int ibOVcolDltEventSessID(){
		return ivDltEventSessID;
	}
	protected int ibOVcolNumberOfRevs(){
		return ivNumberOfRevs;
	}
	protected int ibOVcolBUSetId(){
		return ivBuSetID;
	}
	protected String ibOVcolBytesTotalStored(){
		if(ivAFolder) return "";
		float lvDisplayFinal = 0.0f;
		String lvSuffix = "";
		// Same scaling as ibOVcolSizeOrigStored, applied to the total stored bytes.
		if(ivBytesTotalStored > 1048576L){
			lvDisplayFinal = ((float)ivBytesTotalStored)/1048576.0f;
			lvSuffix = " MB";
		}else if (ivBytesTotalStored > 1024L) {
			lvDisplayFinal = ((float)ivBytesTotalStored)/1024.0f;
			lvSuffix = " KB";
		}else {
			lvDisplayFinal = ((float)ivBytesTotalStored);
			lvSuffix = " B";
		}
		return ivByteFormatter.format(lvDisplayFinal)+lvSuffix; 
	}
	protected int ibOVcolUniqueID(){
		return ivUniqueID;
	}
	protected int ibOVcolParentID(){
		return ivParentID;
	}
	protected int ibOVcolFirstBUSessID(){
		return ivFirstBUSessID;
	}
	//---------------
	private NSMutableArray ivChildren(){
		// Fetched once and cached. A failed fetch leaves null, so the next call queries again.
		// Requires BJRcvrOVFITdataSource to have been constructed.
		if(ivChildren == null){
			if(ivAFolder){
			  ivChildren = BJRcvrOVFITdataSource.sharedInstance().fetchChildren(ivUniqueID);
			}else{
			  ivChildren = BJRcvrOVFITdataSource.sharedInstance().fetchRevs(ivUniqueID,ivParentID,ivName);	
			}
		}
		return ivChildren;
	}
	protected BJRcvrOVFITrecord childAtIndex(int index){
		// The index must be below numberOfChildren, which also triggers the fetch.
		return (BJRcvrOVFITrecord)ivChildren().objectAtIndex(index);
	}
	protected int numberOfChildren(){
		// A failed fetch counts as no children.
		if (ivChildren() == null)
			return 0;
		else
			return ivChildren.count();
	}
	//===============================================	
	public long getLastBytesReal() {
		return ivLastBytesReal;
	}
	public boolean getIsRevRecordOnly(){
		return ivIsRevRecordOnly;
	}
	public int getRevSyncCode(){
		return ivRevSyncCode;
	}
	public long getBackedUpSecs() {
		return ivLastBackedUpSecs;
	}
	/**
	 * Returns the same value as getBackedUpSecs.
	 */
	public long getLastBackedUpSecs() {
		return ivLastBackedUpSecs;
	}
	public Date getToDeleteDate() {
		return ivToDeleteDate;
	}
	public int getFirstBUSessID() {
		return ivFirstBUSessID;
	}


}
