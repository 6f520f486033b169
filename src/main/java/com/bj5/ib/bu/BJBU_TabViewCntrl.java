package com.bj5.ib.bu;

import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSScrollView;
import com.apple.cocoa.application.NSSplitView;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.sess.cnfg.BJCnfgActionThrdObserver;

import java.util.Vector;

/**
 * Controller for the backup tab's view: lays out the collapsible items, filters and
 * global filters boxes and the split view that holds them.
 */
public class BJBU_TabViewCntrl extends NSObject implements BJCnfgActionThrdObserver
{
	
	private static final long serialVersionUID = 1L;
	private static final boolean DEVMODE = false; // Turn on/off some debugging features
	
	// Composite menu ID numbers - in sync with the tags in nib
	public static final int MNU_TITLE = 0; // menu header
	public static final int MNU_EXECUTE = 1; 
	public static final int MNU_CANCEL = 6; 
	public static final int MNU_SAVE = 7; 
	
	private static final int BOX_ITEM = 0;	// Internal ID for the items box
	private static final int BOX_FLTR = 1;	// Internal ID for the filters box
	private static final int BOX_SCHED = 2;	// Internal ID for the global filters box
	
	protected NSView ibTabContentView;
	
	
	private BJTblCntrlSets ibBkupSetController;
	private NSBox ibBoxFiltEncl;
	private NSBox ibBoxFiltSub;
	private NSBox ibBoxItemEncl;
	private NSBox ibBoxItemSub;
	private NSBox ibBoxGlbFltrEncl;
	private NSBox ibBoxGlbFltrSub;
	
	private NSButton ibBtnHeaderFilters;
	private NSButton ibBtnHeaderItems;
	private NSButton ibBtnHeaderGlbFltr;
	
	
	private BJTblCntrlFilters ibDataSourceFltrs;
	private BJTblCntrlItems ibDataSourceItems;
	private BJTblCntrlGlbFltrs ibDataSourceGlbFltrs;
	
	
	private NSSplitView ibSplitView;	
	private NSScrollView ibSpltMainBottom;
	private NSBox ibSpltMainTop;

	
	private final float ivSpltTopMinHght = 158f;
	private final float ivSpltBtmMinHght = 110f;
	private float ivSpltTopCurHght = ivSpltTopMinHght; // this gets set in awakeFromNib() and after a divider drag
	
	private final float ivBoxInsetFromLeft = 20f; // Left offset of the boxes
	private final float ivBoxInsetFromRght = -2f; // Right offset of the boxes

	private final float ivBoxSpaceBtwnBoxes = 8f; // Vertical space between the boxes
	
	private int ivItemBoxMinRows = 4;		// Minimum number of rows to show in items box
	private float ivItemBoxRowHeight = 18f;	// Height of each row in items box
	private float ivItemBoxXtraHeight = 70f; // Helps to compute the items box's overall height
	private boolean ivItemBoxIsExpanded = true; // Is the box expanded or collapsed?
	
	private int ivFltrBoxMinRows = 4;		// Minimum number of rows to show in filters box
	private float ivFltrBoxRowHeight = 16f;	// Height of each row in filters box
	private float ivFltrBoxXtraHeight = 53f; // Helps to compute the filters box's overall height
	private boolean ivFltrBoxIsExpanded = true; // Is the box expanded or collapsed?
	
	private int ivGlbFltrBoxMinRows = 4;		// Minimum number of rows to show in global filters box
	private float ivGlbFltrBoxRowHeight = 16f;	// Height of each row in global filters box
	private float ivGlbFltrBoxXtraHeight = 53f; // Helps to compute the global filter rules box's overall height
	private boolean ivGlbFltrBoxIsExpanded = true; // Is the box expanded or collapsed?


	private String ivNibName = null;
	
	
	public BJBU_TabViewCntrl ()
	{
		super();
		// Only the filter and global filter boxes get a registered default, so they start
		// collapsed; the items key has none, reads as false and starts expanded.
		NSUserDefaults lvDefaults = NSUserDefaults.standardUserDefaults();
		NSDictionary lvDfltDict = null;
		lvDfltDict = new NSDictionary("YES", "CnfgBuFltrClpsd");
		lvDefaults.registerDefaults(lvDfltDict);
		lvDfltDict = new NSDictionary("YES", "CnfgBuGlbFltrClpsd");
		lvDefaults.registerDefaults(lvDfltDict);		
		
	}

	/**
	 * Removing the bottom view takes it out of the split view's subviews; showing it again appends
	 * it as the last subview.
	 */
	protected void doHideBottomSplit(boolean pDoHide)
	{
		if (pDoHide)
		{
			ibSpltMainBottom.removeFromSuperviewWithoutNeedingDisplay();
		}
		else
		{
			ibSplitView.addSubview(ibSpltMainBottom);
		}
		ibSplitView.setNeedsDisplay(true);
	}
	
	/**
	 * Sets up the boxes and split view from the nib and the saved defaults.
	 */
	public void awakeFromNib()
	{
		// 0 = no title, no border
		ibBoxItemEncl.setTitlePosition(0);
		ibBoxItemEncl.setBorderType(0);
		ibBoxItemSub.setTitlePosition(0);
		ibBoxItemSub.setBorderType(0);
		
		ibBoxFiltEncl.setTitlePosition(0);
		ibBoxFiltEncl.setBorderType(0);
		ibBoxFiltSub.setTitlePosition(0);
		ibBoxFiltSub.setBorderType(0);
		
		ibBoxGlbFltrEncl.setTitlePosition(0);
		ibBoxGlbFltrEncl.setBorderType(0);
		ibBoxGlbFltrSub.setTitlePosition(0);
		ibBoxGlbFltrSub.setBorderType(0);
		
		// A missing key reads as 0, which the floor below turns into 158, so a first run opens
		// with the top pane at its minimum.
		float lvSplitPosFromDflts = NSUserDefaults.standardUserDefaults().floatForKey("CnfgBuSplitPos");
		if (lvSplitPosFromDflts < ivSpltTopMinHght)
		{
			lvSplitPosFromDflts = ivSpltTopMinHght; // prevent splitter from being too low
		}
		ivSpltTopCurHght = lvSplitPosFromDflts; // record this for adjusting top view when resize	
		
		float lvDividerThickness =  ibSplitView.dividerThickness();
		NSRect lvSplitFrame = ibSplitView.frame();
		NSRect lvCurBottomFrame = ibSpltMainBottom.frame();
		
		
		NSRect lvNewTopFrame = new NSRect(
				0f,
				0f, 
				lvSplitFrame.width(), 
				lvSplitPosFromDflts);
		
		// The bottom view starts after the top view plus the divider and takes the rest. Example:
		// split height 500, top 158, divider 9 gives bottom y 167 and height 333.
		NSRect lvNewBottomFrame = new NSRect(
				lvCurBottomFrame.x(), // Box X
				lvNewTopFrame.height() + lvDividerThickness, // Box Y - below the top view and divider
				lvSplitFrame.width(), // Box Width
				lvSplitFrame.height() - lvNewTopFrame.height() - lvDividerThickness); // Box Height
		
		
		ibSpltMainTop.setFrame(lvNewTopFrame);
		ibSpltMainBottom.setFrame(lvNewBottomFrame);
		
		// Set up observer to resize boxes as needed
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				new NSSelector("aTablesContentsDidChange", new Class[]
				{NSNotification.class}), "BJListBoxChanged", null);
		
		// Restore the collapsed/expanded states of the boxes
		ivItemBoxIsExpanded = !NSUserDefaults.standardUserDefaults().booleanForKey("CnfgBuItemClpsd");
		// Defaults store the collapsed state, so each value is negated into the expanded flag.
		ivFltrBoxIsExpanded = !NSUserDefaults.standardUserDefaults().booleanForKey("CnfgBuFltrClpsd");
		ivGlbFltrBoxIsExpanded = !NSUserDefaults.standardUserDefaults().booleanForKey("CnfgBuGlbFltrClpsd");
		
		setBoxHeight(BOX_ITEM, ivItemBoxIsExpanded);
		// The image flips on every call whatever its current state, so it is flipped only when the
		// restored state is collapsed.
		if (!ivItemBoxIsExpanded) { alternateButtonImage(ibBtnHeaderItems); } // so that the image matches the collapsed/expanded state
		
		setBoxHeight(BOX_FLTR, ivFltrBoxIsExpanded);
		if (!ivFltrBoxIsExpanded) { alternateButtonImage(ibBtnHeaderFilters); } // so that the image matches the collapsed/expanded state
		
		setBoxHeight(BOX_SCHED, ivGlbFltrBoxIsExpanded);
		if (!ivGlbFltrBoxIsExpanded) { alternateButtonImage(ibBtnHeaderGlbFltr); } // so that the image matches the collapsed/expanded state
		
		// Heights must be set before shuffling, because shuffleBoxes stacks the boxes using their
		// current heights.
		shuffleBoxes();
		
		// Keep the bottom split view hidden
		doHideBottomSplit(true);
		
		// Registered last, after the layout is done.
		addNotifyObservers();
	}
	
	/**
	 * Called before the window is visible to the user.
	 * @return Always true.
	 */
	public boolean prepareForDisplay()
	{
		return true;
	}
	
	protected void ibActnPshHdrItems(NSButton sender)
	{
		// The image is flipped first and the flag toggled after, so every click keeps image and
		// flag changing together; the new state is saved before the boxes are restacked.
		alternateButtonImage(sender);
		if (ivItemBoxIsExpanded)
		{			
			setBoxHeight(BOX_ITEM, false);
			ivItemBoxIsExpanded = false;
		}
		else
		{
			setBoxHeight(BOX_ITEM, true);
			ivItemBoxIsExpanded = true;
		}
		saveToDefaults();
		shuffleBoxes();
	}
	
	protected void ibActnPshHdrFilters(NSButton sender)
	{
		alternateButtonImage(sender);
		if (ivFltrBoxIsExpanded)
		{			
			setBoxHeight(BOX_FLTR, false);
			ivFltrBoxIsExpanded = false;
		}
		else
		{
			setBoxHeight(BOX_FLTR, true);
			ivFltrBoxIsExpanded = true;
		}
		saveToDefaults();
		shuffleBoxes();
	}

	protected void ibActnPshHdrGlbFltr(NSButton sender)
	{
		alternateButtonImage(sender);
		if (ivGlbFltrBoxIsExpanded)
		{			
			setBoxHeight(BOX_SCHED, false);
			ivGlbFltrBoxIsExpanded = false;
		}
		else
		{
			setBoxHeight(BOX_SCHED, true);
			ivGlbFltrBoxIsExpanded = true;
		}
		saveToDefaults();
		shuffleBoxes();
	}

	
	/**
	 * Validates the composite menu to activate or grey out menu items as appropriate.  
	 * The menu tags specify which menu is being edited.
	 */	
	protected boolean validateMenuItem(NSMenuItem pMenuItem)
	{
		switch (pMenuItem.tag())
		{
		// The title tag falls through and is enabled under the same rules as execute.
		case MNU_TITLE:
		case MNU_EXECUTE:
			if (ibBkupSetController.getDirtyWindow()) { return false; } // Don't allow execute when dirty
			if (ibBkupSetController.getCurrentSet() == null) { return false; }
			return true;
		
			// Cancel
		case MNU_CANCEL:
			// Cancel and save are enabled only with a set open and unsaved changes; execute is the
			// opposite and is disabled while dirty.
			if (ibBkupSetController.getCurrentSet() == null) { return false; } // no cfg file open
			if (ibBkupSetController.getDirtyWindow()) { return true; } // only when there are changes
			return false;
			
			// Save
		case MNU_SAVE:
			if (ibBkupSetController.getCurrentSet() == null) { return false; }
			if (ibBkupSetController.getDirtyWindow())
			{
				return true;
			}
			else
			{
				return false;
			}			
			
		default:
			return false;
		}
	}
	
	
	
	/***********************/
	/** Helper functions **/
	/*********************/
	
	private void alternateButtonImage(NSButton pButton)
	{
		// The choice is made from the current image name, not from the expanded flags, so callers
		// must call this exactly once per state change.
		if (pButton.image().name().equals("Expanded"))
		{
			pButton.setImage(NSImage.imageNamed("Collapsed"));
			pButton.setAlternateImage(NSImage.imageNamed("CollapsedPressed"));
		}
		else
		{
			pButton.setImage(NSImage.imageNamed("Expanded"));
			pButton.setAlternateImage(NSImage.imageNamed("ExpandedPressed"));
		}
	}
	
	/**
	 * Responds to notifications when table contents change - this adjusts this panel 
	 * so that the boxes remains the right size to show all tuples in their box's respective table.
	 */
	public void aTablesContentsDidChange(NSNotification pNotification)
	{
		// Heights are recomputed with the current flags, so collapsed boxes stay at 26 while
		// expanded ones grow or shrink to fit their tables.
		setBoxHeight(BOX_ITEM, ivItemBoxIsExpanded);
		setBoxHeight(BOX_FLTR, ivFltrBoxIsExpanded);
		setBoxHeight(BOX_SCHED, ivGlbFltrBoxIsExpanded);
		shuffleBoxes();
	}
	
	/**
	 * Sets only the height, keeping x, y and width; shuffleBoxes places the box afterwards. An
	 * unknown ID is logged and leaves the frame as it was.
	 */
	private void setBoxHeight(int pBoxID, boolean pDoExpand)
	{
		NSBox lvBox = null;
		if (pBoxID == BOX_ITEM)
		{
			lvBox = ibBoxItemEncl;
		}
		else if (pBoxID == BOX_FLTR)
		{
			lvBox =  ibBoxFiltEncl;
		}
		else if (pBoxID == BOX_SCHED)
		{
			lvBox =  ibBoxGlbFltrEncl;
		}
		else
		{
			BJLogger.addLine("BJBU_TabViewCntrl had an illegal box type passed to setBoxHeight(): " + pBoxID);
			return;
		}
		
		int lvRows = 0; // these temp variables determine the box's height
		java.util.Vector lvVect = null;
		float lvNewHeight = 0;
		int lvMinRows = 0;
		float lvRowHeight = 0;
		float lvXtraHeight = 0;
		
		
		if (pDoExpand)
		{
			lvRows = 0;
			
			if (pBoxID == BOX_ITEM)
			{
				lvVect = ibDataSourceItems.getArray();
				lvMinRows = ivItemBoxMinRows;
				lvRowHeight = ivItemBoxRowHeight;
				lvXtraHeight = ivItemBoxXtraHeight;
			}
			else if (pBoxID == BOX_FLTR)
			{
				lvVect = ibDataSourceFltrs.getArray();
				lvMinRows = ivFltrBoxMinRows;
				lvRowHeight = ivFltrBoxRowHeight;
				lvXtraHeight = ivFltrBoxXtraHeight;
			}
			else if (pBoxID == BOX_SCHED)
			{
				lvVect = ibDataSourceGlbFltrs.getArray();
				lvMinRows = ivGlbFltrBoxMinRows;
				lvRowHeight = ivGlbFltrBoxRowHeight;
				lvXtraHeight = ivGlbFltrBoxXtraHeight;
			}
			else
			{
				BJLogger.addLine("BJBU_TabViewCntrl had an illegal box type passed to setBoxHeight(): " + pBoxID);
			}
			
			// A null array counts as zero rows, which the minimum below raises to the minimum row
			// count.
			if (lvVect != null) { lvRows = lvVect.size(); }
			if (lvRows < lvMinRows) { lvRows = lvMinRows; } // always at least lvMinRows
			// Example: an items box with 2 rows uses the minimum 4, giving 4 * 18 + 70 = 142; with
			// 10 rows it is 10 * 18 + 70 = 250. A filters box at the minimum is 4 * 16 + 53 = 117.
			lvNewHeight = lvRows * lvRowHeight + lvXtraHeight;
		}
		else
		{
			// Collapsed height is the same for all three boxes, whatever their tables hold.
			lvNewHeight = 26f; // collapsed height
		}
		
		
		NSRect lvCurRect = lvBox.frame();
		NSRect lvNewRect = new NSRect(
			lvCurRect.x(), // keep the current X
			lvCurRect.y(),  // keep the current Y
			lvCurRect.width(), // keep the current width
			lvNewHeight); // Height
		
		lvBox.setFrame(lvNewRect);
		lvBox.setNeedsDisplay(true);
	}
	
	
	
	/**
	 * Moves the boxes around inside the enclosing view depending on the boxes' heights.  This also resizes the bottom scroll view's
	 * document view that contains the boxes (ibSpltMainBottom).
	 */
	private void shuffleBoxes()
	{
		NSRect lvDocViewRect = ibSpltMainBottom.documentView().frame();
		// The right inset is negative, so it widens the box. Example: a document view 400 wide
		// gives 400 - 20 + 2 = 382, so the box ends at x 402.
		float lvBoxWidth = lvDocViewRect.width() - ivBoxInsetFromLeft - ivBoxInsetFromRght; // width of boxes
		
		NSRect lvItemBoxFrameCur = ibBoxItemEncl.frame();	// Get width and default height
		NSRect lvItemBoxFrameNew = new NSRect(
				ivBoxInsetFromLeft, 
				ivBoxSpaceBtwnBoxes, 
				lvBoxWidth, 
				lvItemBoxFrameCur.height()); // Leave the height
		
		NSRect lvFltrBoxFrameCur = ibBoxFiltEncl.frame();	// Get width and default height
		// Boxes are stacked in a fixed order, items, then filters, then global filters, each
		// starting 8 below the end of the previous one; the items box starts at y 8.
		NSRect lvFltrBoxFrameNew = new NSRect(
				ivBoxInsetFromLeft, 
				lvItemBoxFrameNew.y() + lvItemBoxFrameNew.height() + ivBoxSpaceBtwnBoxes, 
				lvBoxWidth, 
				lvFltrBoxFrameCur.height()); // Leave the height

		NSRect lvSchedBoxFrameCur = ibBoxGlbFltrEncl.frame();	// Get width and default height
		NSRect lvSchedBoxFrameNew = new NSRect(
				ivBoxInsetFromLeft, 
				lvFltrBoxFrameNew.y() + lvFltrBoxFrameNew.height() + ivBoxSpaceBtwnBoxes, 
				lvBoxWidth, 
				lvSchedBoxFrameCur.height()); // Leave the height
		
		// Four gaps plus three heights. Example: items 142, filters and global filters collapsed
		// at 26 each gives 32 + 142 + 26 + 26 = 226.
		float lvNewHeight = ivBoxSpaceBtwnBoxes + 
				lvItemBoxFrameNew.height() + 
				ivBoxSpaceBtwnBoxes + 
				lvFltrBoxFrameNew.height() +
				ivBoxSpaceBtwnBoxes +
				lvSchedBoxFrameNew.height() +
				ivBoxSpaceBtwnBoxes; // boxes plus the spacing around them
		
		NSRect lvDocViewRectNew = new NSRect(
				lvDocViewRect.x(), 
				lvDocViewRect.y(), 
				lvDocViewRect.width(), // keep the current width
				lvNewHeight); // new height
		
		
		// Reposition the boxes then resize the doc view to reflect the new geometry
		ibBoxItemEncl.setFrame(lvItemBoxFrameNew); // move the items box into place
		ibBoxFiltEncl.setFrame(lvFltrBoxFrameNew); // move the filter box into place
		ibBoxGlbFltrEncl.setFrame(lvSchedBoxFrameNew); // move the global filters box into place

		// The document view is resized after the boxes move so the scroll view's scrollable height
		// matches the stacked boxes.
		ibSpltMainBottom.documentView().setFrame(lvDocViewRectNew);
		ibSpltMainBottom.setNeedsDisplay(true);
	}
	
	
	
	
	/**********************************************/
	/** Split view resize and constraint delegate*/
	/********************************************/
	public float splitViewConstrainMaxSplitPosition(NSSplitView sender, float proposedMax, int offset) 
	{
		// Keeps at least 110 for the bottom pane.
		return proposedMax - ivSpltBtmMinHght;
	}

	public float splitViewConstrainMinSplitPosition(NSSplitView sender, float proposedMin, int offset)
	{
		// Keeps at least 158 for the top pane.
		return proposedMin + ivSpltTopMinHght;
	}

	public float splitViewConstrainSplitPosition(NSSplitView sender, float proposedPos, int offset)
	{
		// Returns 158 for every proposed position, so the divider always lands at the top minimum.
		return ivSpltTopMinHght;
	}

	/**
	 * The top pane keeps its recorded height on every resize, so all height change goes to the
	 * bottom pane, which sits below the top pane and the divider.
	 */
	public void splitViewResizeSubviews(NSSplitView pSender, NSSize pOldSize) 
	{
		float lvDividerThickness =  pSender.dividerThickness();
		NSRect newFrame = pSender.frame();
		NSRect lvCurBottomFrame = ibSpltMainBottom.frame();

		NSRect newTopFrame = new NSRect(
				0f,
				0f, 
				newFrame.size().width(), 
				ivSpltTopCurHght); // This always needs to remain the same
		
		NSRect newBottomFrame = new NSRect(
				lvCurBottomFrame.x(), // keep the same X
				newTopFrame.size().height() + lvDividerThickness,  // Box Y - height of top
				newFrame.size().width(), // Box Width - width of the split view
				newFrame.size().height() - newTopFrame.size().height() - lvDividerThickness); // Box Height

		ibSpltMainTop.setFrame(newTopFrame);
		ibSpltMainBottom.setFrame(newBottomFrame);
	}

	/**
	 * Keeps the recorded top height in step with the divider after the user drags it.
	 */
	public void splitViewDidResizeSubviews(NSNotification aNotification)
	{
		ivSpltTopCurHght = ibSpltMainTop.frame().height();
	}
	

	public synchronized void setActionThrdFinished(boolean pActionErrs, String pErrLog)
	{
	}

	
	
	/******************************************************/
	/** Delegate Methods & Notification action selectors */
	/****************************************************/
	public boolean windowShouldClose(NSNotification aNotification)
	{
		// Defaults are written only when the set controller allows the close; a refused close
		// saves nothing.
		if (ibBkupSetController.canWindowClose())
		{
			saveToDefaults();
			return true;
		}
		return false;
	}
	
	public void windowDidMove(NSNotification aNotification)
	{
		saveToDefaults();	
	}
	
	/**
	 * Saves the window frame, split position and box collapsed states to the standardUserDefaults.
	 */
	public void saveToDefaults()
	{
		// The window frame is saved only when a nib name has been set; the split position and box
		// states are saved either way.
		if (ivNibName != null)
		{
			window().saveFrameUsingName(ivNibName); // remember window size & position
		}
		
		NSUserDefaults lvDflts = NSUserDefaults.standardUserDefaults();
		// Stored under the same keys awakeFromNib reads; the split position is floored at 158
		// again when read back.
		lvDflts.setFloatForKey(ibSpltMainTop.frame().height(), "CnfgBuSplitPos");
		lvDflts.setBooleanForKey(!ivItemBoxIsExpanded, "CnfgBuItemClpsd");
		lvDflts.setBooleanForKey(!ivFltrBoxIsExpanded, "CnfgBuFltrClpsd");
		lvDflts.setBooleanForKey(!ivGlbFltrBoxIsExpanded, "CnfgBuGlbFltrClpsd");
	}
	
	/*********************************************/
	/** BJCnfgActionThrdObserver implementation */
	/*******************************************/
	
	/**
	 * Plugin should setup the progress bar to be in the plugin-specific state.
	 */
	public void setupProgBar(boolean pIndeterminate, double pMaxValue)
	{
		
	}
	
	/**
	 * Plugin should adjust the progress bar's animation depending on the value
	 * of pAnimate - if <code>true</code> then animate, otherwise set animation off.
	 */
	public void progBarAnimation(boolean pAnimate)
	{
		
	}
	
	/**
	 * Plugin should use pCurCount and possibly its known max value as set by call to setupProgBar(...)
	 * to change the prog bar's count or other GUI widget.
	 */
	public void setCount(double pCurCount)
	{
		
	}
	
	/**
	 * Plugin should use this text as an action-specific string to place in a progress bar's label.
	 */
	public void setText(String pText)
	{
		
	}
	
	public void windowDidLoad()
	{
	}
	
	/**
	 * Returns the window that contains the tab's content view.
	 */
	public NSWindow window()
	{
		return ibTabContentView.window();
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		removeNotifyObserver();
		super.finalize();
	}
	
	
	/**************************/
	/** Notification Support */
	/************************/
	
	private void addNotifyObservers()
	{
		NSSelector lvHndlrSelector = new NSSelector("handleNibWithViewAwake", new Class[] { NSNotification.class });
		NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "OPNibWithViewAwake1", null);
	}
	
	private void removeNotifyObserver()
	{
		BJDNC.removeObserver(this);
	}
	
	public void handleNibWithViewAwake(NSNotification pNotification)
	{
		String lvNtfyName = pNotification.name();	
		// The observer is registered for this one name, so any other name is logged and ignored.
		if (!lvNtfyName.equals("OPNibWithViewAwake1"))
		{
			NSSystem.log("BJBU_TabViewCntrl.handleNibWithViewAwake() received non OPNibWithViewAwake notification: " + lvNtfyName);
			return;
		}
		ibBkupSetController.prepareForDisplay();
	}
	
}
