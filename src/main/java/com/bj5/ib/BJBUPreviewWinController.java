package com.bj5.ib;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.catalog.BJBUTempDB;
import com.bj5.catalog.BJBUToBackupRec;
import com.bj5.core.BJLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;

/**
 *
 * This class displays some basic stats for the backup that is about to run:
 * the number of files, their total size and a list of the files
 * that will be backed up.
 *
 */
public class BJBUPreviewWinController extends NSWindowController
	{

	private static final long serialVersionUID = 1L;

	/**
	 * Created on the first call to sharedBUProgControl() and reused after that, so the nib is
	 * loaded only once.
	 */
	private static BJBUPreviewWinController cvWinController       = null;

	/**
	 * Row count reported to the table view. After a successful fetch it equals the number of
	 * records in ivRecords. It is reset to 0 on an SQL error so the table asks for no rows.
	 */
	private int                                             ivTotalRows   = 0;

	// Cocoa outlets
	// ==================================================================================

	// The UI components, like buttons and textfields,
	// need "Connections" in Interface Builder.

	// The name must be exactly the same since the
	// binding is done automatically by Cocoa.
		
	private NSTextField totFiles;
	private NSTextField totSize;
	private NSTextField txtFullPath;
	private NSTableView tblFileList;
	private NSMutableArray ivRecords;
    /**
     * Shared by the total-size field and every size cell. The constructor limits it to one
     * fraction digit.
     */
    private NumberFormat    ivByteFormatter       = NumberFormat.getInstance();

	/**
	 * This method returns a static object which is
	 * then used to access the rest of the GUI.<br>
	 *<br>
	 *
	 */
	public static BJBUPreviewWinController sharedBUProgControl()
		{
		if (cvWinController == null)
			cvWinController = new BJBUPreviewWinController("PreviewBackup");

		return cvWinController;
		}

	/**
	 * Create this object using the specified .nib file.<br>
	 *<br>
	 *
	 */
	private BJBUPreviewWinController(String prmNibName)
		{
		// The super-class will then automatically load
		// the .nib file we specified (including the
		// Cocoa references for button connections, etc).
		super(prmNibName);

		// If a previous frame definition was saved under this name,
		// then it is used and setFrameUsingName() returns true.
		// Otherwise the current frame is saved under our name.
		if (!window().setFrameUsingName(prmNibName))
			window().saveFrameUsingName(prmNibName);
		// Registering the autosave name lets Cocoa store the frame itself when the window is moved
		// or resized. The result is ignored.
		if (window().setFrameAutosaveName(prmNibName))
            {
			}
        
        // One decimal, so 1536 bytes shows as "1.5 KB".
        ivByteFormatter.setMaximumFractionDigits(1);
		}

	// ==================================================================================
	// "UI Event" methods to respond to push-buttons, etc
	// ==================================================================================

	/**
	 * Used as a callback for the "Start Backup" button in the window.<br>
	 *<br>
	 *
	 */
	public void backupPushed(NSButton sender)
		{
		NSApplication lvApp = NSApplication.sharedApplication();
		// Ends the modal session with code 1, which runModalForWindow returns to mean "start the
		// backup".
		lvApp.stopModalWithCode(1);
		}

	/**
	 * Used as a callback for the "Cancel" button in the window.<br>
	 *<br>
	 *
	 */
	public void cancelPushed(NSButton sender)
		{
		NSApplication lvApp = NSApplication.sharedApplication();
		// Code 0 is returned from runModalForWindow to mean the backup was cancelled.
		lvApp.stopModalWithCode(0);
		}

	public void tblClicked(NSTableView sender)
	{
	// Expects a selected row. prepareForDisplay selects row 0 and then calls this method directly.
	int lvRow = sender.selectedRow();
	if (lvRow < 0)
		return;
	BJBUToBackupRec lvRec = (BJBUToBackupRec) ivRecords.objectAtIndex(lvRow);
	txtFullPath.setStringValue(lvRec.fullPath());
	}
	
	// ==================================================================================
	// Utility methods
	// ==================================================================================
	
	/**
	 * This method should be called each time prior to displaying the window.
	 * <br><br>
	 * @return true if it succeeded, else false if an error was encountered.
	 *
	 */
	public boolean prepareForDisplay()
		{
		// Checked here because fetchRowsAndSize() calls sharedInstance().createStatement() with no
		// null check.
		if (BJBUTempDB.sharedInstance() == null)
			{
			BJLogger.addLine("Couldn't get db connection object.");
			return false;
			}

		// The fetch must come before reloadData() so the table reads the new count and records.
		fetchRowsAndSize();
		tblFileList.reloadData();
		// Cleared first so an empty list shows no leftover path.
		this.txtFullPath.setStringValue("");
		if (tblFileList.numberOfRows() > 0)
        {
		// Selecting a row in code does not send the table's click action, so tblClicked() is
		// called by hand to fill the path field.
		tblFileList.selectRow(0,false);
		tblClicked(tblFileList);
        }
		return true;
		}

    /*
     * Loads the rows of the temp db, counts them and calculates the sum
     * of bytes to back up. This gets called each time
     * just before showing the window.
     */
	public void fetchRowsAndSize()
    {
        // A new array on every call, so records from an earlier preview never remain.
        ivRecords = new NSMutableArray();
		long lvTotBytes = 0;
        ivTotalRows = 0;
        Statement lvStmt = null;

        try
        {
            int lvLine = 0;
            long lvBytes = 0;
            lvStmt = BJBUTempDB.sharedInstance().createStatement();
            // Column order matters: the getters below use 1-based indexes (1 name, 2 full path, 3
            // bytes).
            ResultSet result = lvStmt.executeQuery("SELECT File_FileName, File_FullPath, File_BytesOrig FROM File");

            while (result.next())
                {
                ivTotalRows++;
                lvBytes = result.getLong(3);
                lvTotBytes += lvBytes;
                BJBUToBackupRec lvRec = new BJBUToBackupRec(result.getString(1),result.getString(2),lvBytes);
                // lvLine equals the number of records inserted so far, so each record is appended
                // at the end.
                ivRecords.insertObjectAtIndex(lvRec, lvLine++);
                }
    		
    		NumberFormat lvFormatter = NumberFormat.getInstance();
    		totFiles.setStringValue(lvFormatter.format(ivTotalRows) + " Files");

            // Calculate the number of bytes in the preferred units
    		float lvDisplaySize = 0;
    		String lvSuffix = "";
    		// The thresholds are strict. Exactly 1,048,576 bytes shows as "1,024 KB", while
    		// 1,572,864 bytes shows as "1.5 MB".
    		if (lvTotBytes > 1048576L)
            {
    			lvDisplaySize = lvTotBytes / 1048576.0F;
    			lvSuffix = " MB";
            }
    		else if (lvTotBytes > 1024L)
            {
    			lvDisplaySize = lvTotBytes / 1024.0F;
    			lvSuffix = " KB";
            }
    		else
            {
    			lvDisplaySize = lvTotBytes;
    			lvSuffix = " B";
            }
			totSize.setStringValue(ivByteFormatter.format(lvDisplaySize) + lvSuffix);
                
            lvStmt.close();
            }
        catch (SQLException e)
            {
    		BJLogger.addLine("An error occured creating statement in totalRowsInTable()\nThe SQLException message is: "+ e.getMessage());
            // The table then shows no rows, but the total fields keep whatever text they had
            // before.
            ivTotalRows = 0;
            }
        finally
            {
            if (lvStmt != null)
                {
                try
                    {
                    lvStmt.close();
                    }
                catch (SQLException lvCloseEx)
                    {
                    }
                }
            }
		}
	
    /**
     * NSTableView data source method: the total number of rows in the table.
     *
     */
    public int numberOfRowsInTableView(NSTableView aTableView)
    {
        // Must match the size of ivRecords, because tableViewObjectValueForLocation indexes into
        // it.
        return ivTotalRows;
    }

    
    /**
     * NSTableView data source method: the value shown in the given
     * column of the given row.<br><BR>
     *
     */
    public Object tableViewObjectValueForLocation(NSTableView aTableView,
                                                  NSTableColumn aTableColumn,
                                                  int rowIndex)
        {
        /*
         * rowIndex ==  zero-based
         * 
         */
		String lvIdent = (String) aTableColumn.identifier();
        // Rows are zero-based and follow the order of the query result.
        BJBUToBackupRec lvRec = (BJBUToBackupRec) ivRecords.objectAtIndex(rowIndex);
        // Any column identifier other than "prvwName" gets the size text.
        if (lvIdent.equals("prvwName"))
            return lvRec.fileName();

        // else it must be FileSize

        // Calculate the number of bytes in the preferred units

        float lvDisplaySize = 0;
        String lvSuffix = "";
        long lvBytes = lvRec.bytesOrig();
        // Same units and strict thresholds as the totals in fetchRowsAndSize().
        if (lvBytes > 1048576L)
            {
            lvDisplaySize = lvBytes / 1048576.0F;
            lvSuffix = " MB";
            }
        else if (lvBytes > 1024L)
            {
            lvDisplaySize = lvBytes / 1024.0F;
            lvSuffix = " KB";
            }
        else
            {
            lvDisplaySize = lvBytes;
            lvSuffix = " B";
            }
        return ivByteFormatter.format(lvDisplaySize) + lvSuffix;
        }

    public void windowWillClose(NSNotification aNotification)
	{
		// Releases the records. prepareForDisplay() rebuilds them before the window is shown
		// again.
		ivRecords = null;
		txtFullPath.setStringValue("");
	}

	}
