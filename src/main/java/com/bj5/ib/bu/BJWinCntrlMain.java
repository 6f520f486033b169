/*
 * Controls the main backup window. A split view holds a top panel and a bottom scroll view, and
 * the scroll view stacks two collapsible boxes, one for items and one for filters. awakeFromNib
 * restores the divider position and collapse states from user defaults, sizes the boxes with
 * setBoxHeight, places them with shuffleBoxes, subscribes to "BJListBoxChanged" to repeat that
 * sizing, and hides the bottom pane. The split-view delegate methods keep the top pane's height
 * through window resizes and enforce a minimum height for each pane. saveToDefaults writes the
 * frame, divider position and collapse flags back on moves, header clicks and an approved close.
 */
package com.bj5.ib.bu;

import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSScrollView;
import com.apple.cocoa.application.NSSplitView;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.core.BJLogger;

import java.util.Vector;

public class BJWinCntrlMain extends NSWindowController {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * These values are compared with NSMenuItem.tag() in validateMenuItem, so they must match the
	 * tags set on the menu items.
	 */
	public static final int MNU_TITLE  = 0;
	public static final int MNU_EXECUTE = 1;
	public static final int MNU_CANCEL = 6;
	public static final int MNU_SAVE   = 7;

	// box types
	private static final int BOX_ITEM = 0;
	/**
	 * These are the selector values for setBoxHeight; any other value is logged and ignored.
	 */
	private static final int BOX_FLTR = 1;
	
	private static final boolean DEVMODE = false;
	
	/**
	 * NeXT [IB] controllers, listeners, etc. defined in Interface Builder
	 * 
	 */
	private BJTblCntrlSets 			ibBkupSetController;                        
	private BJTblCntrlFilters 		ibDataSourceFltrs;
	private BJTblCntrlItems 			ibDataSourceItems;
	private NSSplitView 				ibSplitView;
	private NSBox 					ibBoxItemEncl;
	private NSBox 					ibBoxItemSub;
	private NSButton 					ibBtnHeaderItems;
	private NSBox 					ibBoxFiltEncl;
	private NSBox 					ibBoxFiltSub;
	private NSButton 					ibBtnHeaderFilters;
	
	private NSScrollView 				ibSpltMainBottom;
	private NSBox 					ibSpltMainTop;
	
	/**
	 * SplitView Config Variables
	 * 
	 */
	private final float ivSpltTopMinHght = 158;
	/**
	 * Minimum pane heights in points, enforced by the two constrain delegate methods. The top
	 * minimum is also the floor applied to the stored divider position.
	 */
	private final float ivSpltBtmMinHght = 110;
	/**
	 * Top pane height kept fixed by splitViewResizeSubviews. It is seeded from defaults in
	 * awakeFromNib and updated after each drag.
	 */
	private float ivSpltTopCurHght = ivSpltTopMinHght;
	
	/**
	 * ScrollView Config Variables
	 * 
	 */
	private final float ivBoxInsetFromLeft = 20;
	/**
	 * Box width is the document width minus 20 minus -2. For a 400-point document view that gives
	 * 382.
	 */
	private final float ivBoxInsetFromRght = -2;
	private final float ivBoxSpaceBtwnBoxes = 8;
	
	private int ivItemBoxMinRows = 4; // the min # of rows to have when the box is "regular size"
	/**
	 * An expanded item box is max(rows, 4) * 18 + 70 high. For example, 10 items give 250 and 2
	 * items give 4*18+70=142.
	 */
	private float ivItemBoxRowHeight = 18;
	private float ivItemBoxXtraHeight = 70; // amount of vertical space needed for interior margins, checkboxes, etc.
	private boolean ivItemBoxIsExpanded = true;
	
	private int ivFltrBoxMinRows = 4; // the min # of rows to have when the box is "regular size"
	/**
	 * An expanded filter box is max(rows, 4) * 16 + 53 high, so 4 rows or fewer give 117.
	 */
	private float ivFltrBoxRowHeight = 16;
	private float ivFltrBoxXtraHeight = 53; // amount of vertical space needed for interior margins, checkboxes, etc.
	private boolean ivFltrBoxIsExpanded = true;
	
	private String ivNibName = null;

	/**
	 * The window controller for the Main App Window
	 * 
	 * @param nibName
	 */
    public BJWinCntrlMain(String nibName) {
    	super(nibName);
    	
    	this.ivNibName = nibName;
		// Uses the same restore-or-seed frame logic as the other controllers; the result of
		// setFrameAutosaveName is ignored here.
		if(!this.window().setFrameUsingName(nibName)) {
			this.window().saveFrameUsingName(nibName);
		}
		if(this.window().setFrameAutosaveName(nibName)) {
		}
    }
    
    /**
     * Hiding detaches the scroll view from the split view. Showing adds it back with addSubview,
     * which appends it as the last pane.
     */
    protected void doHideBottomSplit(boolean pDoHide) {
		if(pDoHide) {
			this.ibSpltMainBottom.removeFromSuperviewWithoutNeedingDisplay();
		} else {
			this.ibSplitView.addSubview(this.ibSpltMainBottom);
		}
		this.ibSplitView.setNeedsDisplay(true);
    }
    
    protected void awakeFromNib() {
    	
    	// Titles and borders are removed at runtime, whatever the nib specifies.
    	this.ibBoxItemEncl.setTitlePosition(NSBox.NoTitle);
    	this.ibBoxItemEncl.setBorderType(NSBox.NoBorder);
    	this.ibBoxItemSub.setTitlePosition(NSBox.NoTitle);
    	this.ibBoxItemSub.setBorderType(NSBox.NoBorder);
    	
    	this.ibBoxFiltEncl.setTitlePosition(NSBox.NoTitle);
    	this.ibBoxFiltEncl.setBorderType(NSBox.NoBorder);
    	this.ibBoxFiltSub.setTitlePosition(NSBox.NoTitle);
    	this.ibBoxFiltSub.setBorderType(NSBox.NoBorder);
    	
    	// floatForKey returns 0 when the key is absent, so a first launch gets the 158-point
    	// minimum.
    	float lvSplitPosFromDflts = NSUserDefaults.standardUserDefaults().floatForKey("CnfgBuSplitPos");
    	if(lvSplitPosFromDflts < BJWinCntrlMain.this.ivSpltTopMinHght) {
    		lvSplitPosFromDflts = BJWinCntrlMain.this.ivSpltTopMinHght;
    	}
    	this.ivSpltTopCurHght = lvSplitPosFromDflts;

		float lvDividerThickness = this.ibSplitView.dividerThickness();
		NSRect lvSplitFrame = this.ibSplitView.frame();
		
		NSRect lvCurBottomFrame = this.ibSpltMainBottom.frame();
		
		// Lays out the panes by hand. The top pane gets the stored height, and the bottom pane
		// starts after the top pane plus the divider and takes the rest. For example, with a
		// 500-point split, a 158-point top and a 9-point divider, the bottom starts at 167 and is
		// 333 high.
		NSRect lvNewTopFrame = new NSRect(0, 0, lvSplitFrame.width(), lvSplitPosFromDflts);
		NSRect lvNewBottomFrame = new NSRect(lvCurBottomFrame.x(), 
						lvNewTopFrame.height() + lvDividerThickness, 
						lvSplitFrame.width(),
						(lvSplitFrame.height() - lvNewTopFrame.height() - lvDividerThickness));

		this.ibSpltMainTop.setFrame(lvNewTopFrame);
		this.ibSpltMainBottom.setFrame(lvNewBottomFrame);
    	
    	// setup the listener for changes to the [NSBox] listings in the config datas
    	NSNotificationCenter.defaultCenter().addObserver(this,
    			new NSSelector("aTablesContentsDidChange", new Class[]{NSNotification.class}),
    			"BJListBoxChanged",
    			null);
    	
    	// maintain expand/collapse state
    	this.ivItemBoxIsExpanded = !NSUserDefaults.standardUserDefaults().booleanForKey("CnfgBuItemClpsd");
    	// The keys record the collapsed state, and booleanForKey returns false when a key is
    	// absent, so both boxes start expanded by default.
    	this.ivFltrBoxIsExpanded = !NSUserDefaults.standardUserDefaults().booleanForKey("CnfgBuFltrClpsd");
		
		// bring scrollview up to date
		this.setBoxHeight(BOX_ITEM, this.ivItemBoxIsExpanded);
		// alternateButtonImage flips whatever image the button currently shows, so only the
		// collapsed boxes get their header image changed here.
		if(!this.ivItemBoxIsExpanded) {
			this.alternateButtonImage(this.ibBtnHeaderItems);
		}
		this.setBoxHeight(BOX_FLTR, this.ivFltrBoxIsExpanded);
		if(!this.ivFltrBoxIsExpanded) {
			this.alternateButtonImage(this.ibBtnHeaderFilters);
		}
		
		// setBoxHeight changes only heights; shuffleBoxes then repositions the boxes and resizes
		// the document view to fit them.
		this.shuffleBoxes();
		
		// hide the bottom split panel
		this.doHideBottomSplit(true);
		// The backup-set controller is prepared only after the layout is complete.
		this.ibBkupSetController.prepareForDisplay();
    }
    
    public boolean prepareForDisplay() {
    	return true;
    }

    // catch user clicks on the expanded/collapsed header bars
    protected void ibActnPshHdrItems(NSButton sender) {
    	// The flag changes before saveToDefaults runs, so the new collapse state is the one
    	// persisted.
    	this.alternateButtonImage(sender);
    	if(this.ivItemBoxIsExpanded) {
    		this.setBoxHeight(BOX_ITEM, false);
    		this.ivItemBoxIsExpanded = false;
    	} else {
    		this.setBoxHeight(BOX_ITEM, true);
    		this.ivItemBoxIsExpanded = true;
    	}
    	this.saveToDefaults();
    	this.shuffleBoxes();
    }

	protected void ibActnPshHdrFilters(NSButton sender) {
    	this.alternateButtonImage(sender);
   		if(this.ivFltrBoxIsExpanded) {
    		this.setBoxHeight(BOX_FLTR, false);
    		this.ivFltrBoxIsExpanded = false;
    	} else {
    		this.setBoxHeight(BOX_FLTR, true);
    		this.ivFltrBoxIsExpanded = true;
    	}
   		this.saveToDefaults();
    	this.shuffleBoxes();
    }

    protected void ibActnPshHdrSched(NSButton sender) {
    	// This header has no tracked box state; it only flips its image, saves and relays out.
    	this.alternateButtonImage(sender);
    	this.saveToDefaults();
    	this.shuffleBoxes();
    }

	// handle menu functionality that needs to be enabled/disabled
	protected boolean validateMenuItem(NSMenuItem pMenuItem) {
		// Execute and title are enabled only with a selected set and no unsaved changes. Cancel
		// and Save need a selected set and unsaved changes. Any other tag is disabled.
		switch(pMenuItem.tag()) {
		case MNU_TITLE:
		case MNU_EXECUTE:
			if(this.ibBkupSetController.getDirtyWindow()) {
				return false;
			}
			if(this.ibBkupSetController.getCurrentSet() == null) {
				return false;
			}
			return true;
		case MNU_CANCEL:
			if(this.ibBkupSetController.getCurrentSet() == null) {
				return false;
			}
			if(this.ibBkupSetController.getDirtyWindow()) {
				return true;
			} else {
				return false;
			}
		case MNU_SAVE:
			if(this.ibBkupSetController.getCurrentSet() == null) {
				return false;
			}
			if(this.ibBkupSetController.getDirtyWindow()) {
				return true;
			} else {
				return false;
			}
		default:
			return false;
		}
	}
	
	private void alternateButtonImage(NSButton pButton) {
    	// Any image not named "Expanded" is treated as collapsed, so the button switches to the
    	// expanded images.
    	if(pButton.image().name().equals("Expanded")) {
			pButton.setImage(NSImage.imageNamed("Collapsed"));
			pButton.setAlternateImage(NSImage.imageNamed("CollapsedPressed"));
    		
    	} else {
			pButton.setImage(NSImage.imageNamed("Expanded"));
			pButton.setAlternateImage(NSImage.imageNamed("ExpandedPressed"));
    	}
	}
	
    /**
     * Re-sizes both boxes with their current flags, so a collapsed box stays 26 high even when its
     * list grows.
     */
    public void aTablesContentsDidChange(NSNotification pNotification) {
		this.setBoxHeight(BOX_ITEM, this.ivItemBoxIsExpanded);
		this.setBoxHeight(BOX_FLTR, this.ivFltrBoxIsExpanded);
		this.shuffleBoxes();
    }
    
    /**
     * Keeps the box's origin and width and sets only its height; placement is left to
     * shuffleBoxes.
     */
    private void setBoxHeight(int pBoxID, boolean pDoExpand) {
    	
    	NSBox lvBox = null;
    	
    	if(pBoxID == BOX_ITEM) {
    		lvBox = this.ibBoxItemEncl;
    	} else if (pBoxID == BOX_FLTR) {
    		lvBox = this.ibBoxFiltEncl;
    	} else {
    		BJLogger.addLine("BJConfigBackupWinController had an illegal box type passed to " +
    				"setBoxHeight(): " + pBoxID);
    		return;
    	}
    	
    	int lvRows = 0;
    	Vector lvVect = null;
    	float lvNewHeight = 0;
    	int lvMinRows = 0;
    	float lvRowHeight = 0;
    	float lvXtraHeight = 0;
    	
    	if(pDoExpand) {
    		lvRows = 0; // default
    		if(pBoxID == BOX_ITEM) {
    			lvVect = this.ibDataSourceItems.getArray();
    			lvMinRows = this.ivItemBoxMinRows;
    			lvRowHeight = this.ivItemBoxRowHeight;
    			lvXtraHeight = this.ivItemBoxXtraHeight;
    		} else if (pBoxID == BOX_FLTR) {
    			lvVect = this.ibDataSourceFltrs.getArray();
    			lvMinRows = this.ivFltrBoxMinRows;
    			lvRowHeight = this.ivFltrBoxRowHeight;
    			lvXtraHeight = this.ivFltrBoxXtraHeight;
    		} else {
    			BJLogger.addLine("BJConfigBackupWinController had an illegal box type passed to " +
    			"setBoxHeight(): " + pBoxID);
    		}
    		// A null array counts as zero rows, which the minimum then raises to 4.
    		if(lvVect != null) {
    			lvRows = lvVect.size();
    		}
    		if(lvRows < lvMinRows) {
    			lvRows = lvMinRows;
    		}
    		lvNewHeight = ((lvRows * lvRowHeight) + lvXtraHeight);
    	} else {
    		lvNewHeight = 26; // height of a collapsed box
    	}
    	
    	NSRect lvCurRect = lvBox.frame();
    	NSRect lvNewRect = new NSRect(lvCurRect.x(), lvCurRect.y(), 
    			lvCurRect.width(), lvNewHeight);
    	lvBox.setFrame(lvNewRect);
    	lvBox.setNeedsDisplay(true);
    }
    
    // called whenever the boxes need to move
    private void shuffleBoxes() {
    	   	
    	// The item box goes at y=8, the filter box at 8 + item height + 8, and the document height
    	// is 8 + item + 8 + filter + 8. For example, boxes of 142 and 117 put the filter box at
    	// 158 and make the document 283 high.
    	NSRect lvDocViewRect = this.ibSpltMainBottom.documentView().frame();
    	
    	float lvBoxWidth = lvDocViewRect.width() - 
    			this.ivBoxInsetFromLeft - this.ivBoxInsetFromRght;
    	
    	// set the frame of the Item Box
    	NSRect lvItemBoxFrameCur = this.ibBoxItemEncl.frame();
    	NSRect lvItemBoxFrameNew = new NSRect(this.ivBoxInsetFromLeft, this.ivBoxSpaceBtwnBoxes, 
    			lvBoxWidth, lvItemBoxFrameCur.height());
    	
    	// set the frame of the Filter Box
    	NSRect lvFltrBoxFrameCur = this.ibBoxFiltEncl.frame();
    	NSRect lvFltrBoxFrameNew = new NSRect(this.ivBoxInsetFromLeft,
    			(lvItemBoxFrameNew.y() + lvItemBoxFrameNew.height() + this.ivBoxSpaceBtwnBoxes), 
    			lvBoxWidth, lvFltrBoxFrameCur.height());
    	
    	// now that the boxes know how big they are, re-compute what the new view height must be
    	float lvNewHeight = (this.ivBoxSpaceBtwnBoxes + lvItemBoxFrameNew.height() + 
    			this.ivBoxSpaceBtwnBoxes + lvFltrBoxFrameNew.height() + this.ivBoxSpaceBtwnBoxes);

    	// create the new frame for the scroller's document view
    	NSRect lvDocViewRectNew = new NSRect(lvDocViewRect.x(), lvDocViewRect.y(), 
    			lvDocViewRect.width(), lvNewHeight);
    	
		// now assign the frames assigned above to each view
    	this.ibBoxItemEncl.setFrame(lvItemBoxFrameNew);
    	this.ibBoxFiltEncl.setFrame(lvFltrBoxFrameNew);
    	this.ibSpltMainBottom.documentView().setFrame(lvDocViewRectNew);
		this.ibSpltMainBottom.setNeedsDisplay(true);
    }

	/////////////////////
	// splitview delegate
	////////

	public float splitViewConstrainMaxSplitPosition(NSSplitView sender, float proposedMax, int offset) {		
		// Keeps the divider at least 110 short of the proposed maximum, which reserves that much
		// height for the bottom pane.
		return proposedMax - BJWinCntrlMain.this.ivSpltBtmMinHght;
	}

	public float splitViewConstrainMinSplitPosition(NSSplitView sender, float proposedMin, int offset) {
		// Keeps the divider at least 158 past the proposed minimum, which guarantees the top pane
		// its minimum height.
		return proposedMin + BJWinCntrlMain.this.ivSpltTopMinHght;
	}

	/**
	 * On a window resize the top pane keeps ivSpltTopCurHght, and the bottom pane takes all of the
	 * gained or lost height.
	 */
	public void splitViewResizeSubviews(NSSplitView pSender, NSSize pOldSize) {
		
		float lvDividerThickness = pSender.dividerThickness();
		NSRect newFrame = pSender.frame();
		
		NSRect lvCurBottomFrame = this.ibSpltMainBottom.frame();
		
		NSRect newTopFrame = new NSRect(0, 0, newFrame.size().width(),this.ivSpltTopCurHght);
		NSRect newBottomFrame = new NSRect(lvCurBottomFrame.x(), newTopFrame.size().height() + lvDividerThickness, 
				newFrame.size().width(),(newFrame.size().height() - newTopFrame.size().height() - lvDividerThickness));
		
		this.ibSpltMainTop.setFrame(newTopFrame);
		this.ibSpltMainBottom.setFrame(newBottomFrame);
	}

	/**
	 * Keeps the stored top height in step with the divider after the user drags it.
	 */
	public void splitViewDidResizeSubviews(NSNotification aNotification) {
		this.ivSpltTopCurHght = this.ibSpltMainTop.frame().height();
	}

	/////////////////////
	// window delegate
	////////

	public boolean windowShouldClose(NSNotification aNotification) {
		// Closing happens only when the backup-set controller allows it; defaults are saved only
		// in that case.
		if(this.ibBkupSetController.canWindowClose()) {
			this.saveToDefaults();
			return true;
		} else {
			return false;
		}
	}
	
	public void windowDidMove(NSNotification aNotification) {
		this.saveToDefaults();
	}
	
	public void saveToDefaults() {
		
		if(this.ivNibName != null) {
			this.window().saveFrameUsingName(this.ivNibName);
		}
		NSUserDefaults lvDflts = NSUserDefaults.standardUserDefaults();
		// The divider position is read from the top pane's actual frame. Both flags are stored
		// negated, matching how awakeFromNib reads them back.
		lvDflts.setFloatForKey(this.ibSpltMainTop.frame().height(), "CnfgBuSplitPos");
		lvDflts.setBooleanForKey(!this.ivItemBoxIsExpanded, "CnfgBuItemClpsd");
		lvDflts.setBooleanForKey(!this.ivFltrBoxIsExpanded, "CnfgBuFltrClpsd");
	}
	
	public void windowDidLoad() {
	}

}
