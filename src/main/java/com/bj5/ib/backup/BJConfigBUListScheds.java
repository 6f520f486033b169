/*
 * Shows and edits the list of schedules for the Backup Set picked in the sets controller, acting
 * as the data source and delegate of the schedules table. mainSetsTableDidChange loads a shallow
 * copy of the set's schedule vector, or clears it when no set is selected. Add builds a default
 * schedule and edit takes the selected one; both open it in one modal schedule window that is
 * shared between them, and keep the result only if the session was not aborted. Adding or removing
 * a schedule updates the count label and posts "BJListBoxChanged"; adding, removing or editing a
 * schedule marks the sets controller's window dirty.
 */
package com.bj5.ib.backup;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbSchedule;
import com.bj5.util.BJSchedFuncs;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class BJConfigBUListScheds extends NSObject
{
	private static final long serialVersionUID = 1L;

	   // Controller implementation.
	   private	Vector<BJdbSchedule>	ivVector = null;
	   /**
	    * Medium date plus short time in the default locale, used for the NextExec column.
	    */
	   private	DateFormat 				ivDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	   /**
	    * Created on the first add or edit and shared by both after that.
	    */
	   private	BJScheduleWinController	ivSchedWinCntrl = null;
	
	   // UI elements.
	   private NSButton      	ibBtnSchedAdd;
	   private NSButton      	ibBtnSchedRemove;
	   private NSButton      	ibBtnSchedOptions;
	   private NSTableView   	ibTableViewScheds;
	   private BJConfigBUListBUSets   ibBkupSetsMaster = null;
	   private NSTextField		ibTxtListCount;
	
	public BJConfigBUListScheds()
	{
	   super();
	}
	
	protected void awakeFromNib()
	{
		// The double action is bound by method name, so tableDblClickSched must keep that name and
		// signature.
		Class[] lvClasses = { NSTableView.class };
		NSSelector lvSelector = new NSSelector( "tableDblClickSched", lvClasses );
		ibTableViewScheds.setDoubleAction( lvSelector );
		   
		lvSelector = null;

    	// we do not yet have a Backup Set selected, so disable the Add button
    	ibBtnSchedAdd.setEnabled( false );

		// Starts the label at "0 schedules" before any set is loaded.
		setListCount( 0 );
	}
	
	/**
	 * A null vector empties the list. Otherwise a copy is kept, so adding or removing rows leaves
	 * the set's own vector unchanged.
	 */
	private void setArray( Vector<BJdbSchedule> pVector )
	{
		   if ( pVector == null )
		   {
			   ivVector = null;
			   setListCount( 0 );
		   }
		   else 
		   {
			   ivVector = new Vector<BJdbSchedule>( pVector );
			   setListCount( ivVector.size() );
		   }
	}
	
	public Vector<BJdbSchedule>  getArray()
	{
		return ivVector;
	}

	/**
	 * Requires a non-null ivVector, which holds because Add is only enabled while a set is loaded.
	 */
	private void addItem( BJdbSchedule pSched )
	{
		ivVector.add( pSched );
		setListCount( ivVector.size() );

		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
		
		return;
	}

	private BJdbSchedule getItem( int pRow )
	{
		return ivVector.elementAt( pRow );
	}

	private void updateItem( BJdbSchedule pItem, int pRow )
	{
		ivVector.setElementAt( pItem, pRow );
	}

	private void removeItem( int pRow )
	{
		ivVector.removeElementAt( pRow );
		
		setListCount( ivVector.size() );
		
		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
	}

	/**
	 * Add is enabled only while a set is selected, which keeps ivVector non-null for addItem.
	 */
	public void mainSetsTableDidChange( BJdbBackupSet pBUSet )
	{
		if ( null == pBUSet)
		{
			setArray( null );
			
	    	// we do not yet have a Backup Set selected, so disable the Add button
	    	ibBtnSchedAdd.setEnabled( false );
		}
		else
		{
			// the user's selection has changed to a different Backup Set
			setArray( pBUSet.getScheds() );

	    	ibBtnSchedAdd.setEnabled( true );
		}

		ibTableViewScheds.reloadData();
	}

	protected void pshSchedAdd( NSButton sender )
	{
		// this button is only active when they have a Backup Set selected in the Backup Sets Table
		
		BJdbSchedule lvSched = new BJdbSchedule();
		// The new schedule's defaults: type 1, every-number 1, every-type 1, starting at the
		// current time in the default time zone.
		lvSched.setType( 1 );
		lvSched.setEveryNum( 1 );
		lvSched.setEveryType( 1 );
		lvSched.setStartDateTime( new GregorianCalendar() );
		
		if ( ivSchedWinCntrl == null )
		{
			String lvNibName = "Schedule";
			ivSchedWinCntrl = new BJScheduleWinController( lvNibName );
		}		 
		   
		if ( ! ivSchedWinCntrl.prepareForDisplay( lvSched ) )
		{
			BJLogger.addLine( "Could not prepare the Schedule window for display." );
			return;
		}
		
		int lvResult = 0;
		lvResult = NSApplication.sharedApplication().runModalForWindow( ivSchedWinCntrl.window() );
		ivSchedWinCntrl.close();
		
		// An aborted session drops the new schedule, so the list stays unchanged.
		if ( lvResult == NSApplication.RunAbortedResponse ) { return; }		// modal session was aborted

	    // The schedule is appended before the reload, so the table shows it right away.
	    this.addItem( lvSched );

	    ibBkupSetsMaster.setDirtyWindow( true );
	    
		ibTableViewScheds.reloadData();

		return;
	}
	
	/**
	 * Does nothing when no row is selected.
	 */
	protected void pshSchedDelete( NSButton sender )
	{
		if ( ibTableViewScheds.selectedRow() >= 0 )
		{
			this.removeItem( ibTableViewScheds.selectedRow() );

			ibTableViewScheds.reloadData();

			ibBkupSetsMaster.setDirtyWindow( true );
		}
	}
	
	/**
	 * The selected object is edited in place by the window. updateItem then puts the same
	 * reference back in its row. Unlike add and remove, no "BJListBoxChanged" notification is
	 * posted.
	 */
	protected void pshSchedEdit( NSButton sender )
	{
		int lvRow = ibTableViewScheds.selectedRow();
		
		if ( lvRow < 0 ) { return; }
		
		BJdbSchedule 	lvSched = this.getItem( lvRow );

		if ( ivSchedWinCntrl == null )
		{
			String lvNibName = "Schedule";
			ivSchedWinCntrl = new BJScheduleWinController( lvNibName );
		}		 
		   
		if ( ! ivSchedWinCntrl.prepareForDisplay( lvSched ) )
		{
			BJLogger.addLine( "Could not prepare the Schedule window for display." );
			return;
		}
		
		int lvResult = 0;
		lvResult = NSApplication.sharedApplication().runModalForWindow( ivSchedWinCntrl.window() );
		ivSchedWinCntrl.close();
		
		if ( lvResult == NSApplication.RunAbortedResponse ) { return; }		// modal session was aborted

	    this.updateItem( lvSched, lvRow );

		ibTableViewScheds.reloadData();

		ibBkupSetsMaster.setDirtyWindow( true );

		return;
	}
	
	/**
	 * 1 gives "1 schedule"; every other count, 0 included, gives the plural form, such as "2
	 * schedules".
	 */
	private void setListCount( int pCount )
	{
		   String lvText = "";
		   if ( pCount == 1 )
		   {
			   lvText = "1 schedule";
		   }
		   else
		   {
			   lvText = pCount + " schedules";
		   }
		   
		   ibTxtListCount.setStringValue( lvText );
	}
	
	   /** ------------------------------------------------------------------------------------
	    * Single-click action of the Schedules Table: enables the Options and Remove
	    * buttons only while a Schedule is selected.
	    ------------------------------------------------------------------------------------**/
	   protected void tableClickSched( NSTableView sender )
	   {
		   if ( ibTableViewScheds.selectedRow() < 0 )
		   {
			   // no Schedules are selected
			   
			   ibBtnSchedOptions.setEnabled( false );
			   ibBtnSchedRemove.setEnabled( false );
		   }
		   else
		   {
			   // a Schedule is selected
			   
			   ibBtnSchedOptions.setEnabled( true );
			   ibBtnSchedRemove.setEnabled( true );
		   }
	   }
	
	   /** ------------------------------------------------------------------------------------
	    * Double-click action of the Schedules Table: opens the Schedule window
	    * for editing the selected Schedule.
	    ------------------------------------------------------------------------------------**/
	   protected void tableDblClickSched( NSTableView sender )
	   {
		   if ( ibTableViewScheds.selectedRow() < 0 ) { return; }
		   
		   // Clicks the Options button, so a double-click takes the same path as that button's
		   // action.
		   ibBtnSchedOptions.performClick( sender );
	   }
	   
	   /**
	    * Remove and Options are enabled only while a row is selected.
	    */
	   protected void tableViewSelectionDidChange( NSNotification aNotification )
	   {
		   int lvRow = ibTableViewScheds.selectedRow();
		   
		   if ( lvRow < 0 )
		   {
			   ibBtnSchedRemove.setEnabled( false );
			   ibBtnSchedOptions.setEnabled( false );
		   }
		   else
		   {
			   ibBtnSchedRemove.setEnabled( true );
			   ibBtnSchedOptions.setEnabled( true );
		   }
	   }
	   
	   protected int numberOfRowsInTableView(NSTableView aTableView) 
	   {
		   	if ( ivVector != null )
		   	{
			   	return ivVector.size();
		   	}
		   	else
		   	{
		   		return 0;
		   	}
	   }
	    
	   /**
	    * Desc is built by BJSchedFuncs. NextExec shows the stored start date-time formatted by
	    * ivDateFormat.
	    */
	   protected Object tableViewObjectValueForLocation( NSTableView aTableView, NSTableColumn aTableColumn, int rowIndex) 
	   {
		   String	lvColID = (String)aTableColumn.identifier();
		   
		   if (  ivVector == null )
		   {
			   return "<Vector error>";
		   }
		   
		   BJdbSchedule lvSched = ivVector.elementAt( rowIndex );
		      
		   if ( lvSched == null )
		   {
			   return "<null error>";
		   }
		   
		   if ( lvColID.equals( "Desc" ) )
		   {
			   return BJSchedFuncs.doSchedDescription( lvSched );
		   }
		   else if ( lvColID.equals( "NextExec" ) )
		   {
			   Date lvDate = lvSched.getStartDateTime().getTime();
			   return ivDateFormat.format( lvDate );
		   }
		   
		   // Any other column identifier gets this placeholder.
		   return "<error>";
	   }

}
