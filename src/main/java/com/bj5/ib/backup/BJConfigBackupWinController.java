package com.bj5.ib.backup;

import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSScrollView;
import com.apple.cocoa.application.NSSplitView;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.core.BJLogger;

import java.util.Vector;

/**
 * This class controls the Backups Settings Window of the Preferences.
 */
public class BJConfigBackupWinController extends NSWindowController {

    private static final long serialVersionUID = 1L;

    //	Tags of the menu items used in the menu bar of the settings window.
    public static final int MNU_TITLE		=	0;
    /**
     * validateMenuItem switches on these values, so each must equal the tag set on its menu item.
     * Any other tag is disabled.
     */
    public static final int MNU_EXECUTE	=	1;
    public static final int MNU_PREVIEW	=	2;
    public static final int MNU_ADDSET		=	3;
    public static final int MNU_REMOVESET	=	4;
    public static final int MNU_DUPESET	=	5;
    public static final int MNU_CANCEL = 6;
    public static final int MNU_SAVE		=	7;

    //	Constants for the main content boxes. These allow the size and rendering
    // of each box to be individually specified.
    private static final int BOX_ITEM	=	0;	// Items to back up box.
    /**
     * setBoxHeight accepts only these three ids. Any other value is logged and leaves every frame
     * unchanged.
     */
    private static final int BOX_FLTR	=	1;	// Filters box.
    private static final int BOX_SCHED	=	2;	// Schedules box.

    //	Elements on the UI.
    // List controllers for the backup set, items, filters and schedules.
    private BJConfigBUListBUSets ibBkupSetController;
    private BJConfigBUListItems ibDataSourceItems;
    private BJConfigBUListFilters ibDataSourceFltrs;
    private BJConfigBUListScheds ibDataSourceScheds;
    private NSSplitView ibSplitView;
    private NSBox ibSpltMainTop;
    private NSScrollView ibSpltMainBottom;
    // Three pairs of NSBoxes - the enclosing box is the outer box, the sub-box is
    // the inner box. One pair each for items, filters and schedules.
    private NSBox ibBoxItemEncl;
    private NSBox ibBoxItemSub;
    private NSBox ibBoxFiltEncl;
    private NSBox ibBoxFiltSub;
    private NSBox ibBoxSchedEncl;
    private NSBox ibBoxSchedSub;
    //	Three buttons used for expanding / contracting the schedule, filter and items
    // sections.
    private NSButton ibBtnHeaderItems;
    private NSButton ibBtnHeaderFilters;
    private NSButton ibBtnHeaderSched;

    //	--------------------------------------------------------------------------
    //	Other private vars.
    //	--------------------------------------------------------------------------
    //
    //	Constraint values for Split Resizing.
    private final float ivSpltTopMinHght	=	158;
    /**
     * splitViewConstrainMaxSplitPosition keeps the divider this far short of the proposed maximum,
     * so the bottom pane never drops below 110.
     */
    private final float ivSpltBtmMinHght	=	110;
    /**
     * Set in awakeFromNib, from the saved split position, and refreshed from the top pane's
     * current height in splitViewResizeSubviews, which holds the top pane at this height whenever
     * the split view resizes.
     */
    private float       ivSpltTopCurHght	=	ivSpltTopMinHght;
    //
    //	The inset values for the enclosing and sub-boxes which hold the items, filters and
    // schedule
    //	tables.
    private final float ivBoxInsetFromLeft	=	20;
    /**
     * This inset is negative, so subtracting it widens the boxes. A 500-wide document view gives
     * boxes 500 - 20 + 2 = 482 wide, starting at x 20 and ending 2 past the right edge.
     */
    private final float ivBoxInsetFromRght	=	-2;
    //
    //	The space between boxes.
    private final float ivBoxSpaceBtwnBoxes	=	8;
    //
    //	Minimum number of rows to display in the table views.
    private int   ivItemBoxMinRows	=	4;
    /**
     * Item rows are taller than filter and schedule rows (18 against 16) and get more padding (70
     * against 53). See setBoxHeight for the heights that result.
     */
    private float ivItemBoxRowHeight	=	18;
    //	A measure of the visual 'padding' needed for a box to hold the provided
    // number of rows.
    private float ivItemBoxXtraHeight	=	70;
    private boolean ivItemBoxIsExpanded	=	true;
    //
    private int   ivFltrBoxMinRows		=	4;
    private float ivFltrBoxRowHeight	=	16;
    private float ivFltrBoxXtraHeight	=	53;
    private boolean ivFltrBoxIsExpanded	=	true;
    //
    private int   ivSchedBoxMinRows		=	4;
    private float ivSchedBoxRowHeight	=	16;
    private float ivSchedBoxXtraHeight	=	53;
    private boolean ivSchedBoxIsExpanded=	true;
    //
    //	Remember the nib name so the window frame can be saved under it.
    private String ivNibName = null;



    //	--------------------------------------------------------------------------
    //	Initialisation and Lifecycle.
    //	--------------------------------------------------------------------------
    public BJConfigBackupWinController(String nibName) {
        //	Prepare the NSWindowController.
        super(nibName);
        // Kept for saveToDefaults, which saves the frame only when this is non-null.
        // setFrameUsingName returns false when nothing is stored under the name yet, so the first
        // opening stores the current frame instead.
        this.ivNibName = nibName;
        //
        //	Restore the window size and location, save if we couldn't do it because
        // this
        //	is the first time we've been open...
        if (!window().setFrameUsingName(nibName))
            window().saveFrameUsingName(nibName);
        //
        //	Autosave the window frame under the nib name.
        if (window().setFrameAutosaveName(nibName)) {
        }
    }

    //	--------------------------------------------------------------------------
    //	Public methods for outer controller.
    //	--------------------------------------------------------------------------
    public void doHideBottomSplit (boolean pDoHide) {
        // Hiding detaches the scroll view from the split view without redrawing. Showing adds it
        // back as the last subview. The split view is marked for display either way.
        if (pDoHide)
            ibSpltMainBottom.removeFromSuperviewWithoutNeedingDisplay();
        else
            ibSplitView.addSubview (ibSpltMainBottom);
        //
        ibSplitView.setNeedsDisplay (true);
    }

    //	--------------------------------------------------------------------------
    //	NSWindow / application delegate methods.
    //	--------------------------------------------------------------------------
    //	Perform initialisation on loading.
    public void awakeFromNib() {
        //
        //	Remove titles and borders from the enclosing boxes and their sub-boxes.
        ibBoxItemEncl.setTitlePosition (0);
        // For NSBox, 0 is the no-title position and the no-border type.
        ibBoxItemEncl.setBorderType    (0);
        //
        ibBoxItemSub .setTitlePosition (0);
        ibBoxItemSub .setBorderType    (0);
        //
        ibBoxFiltEncl.setTitlePosition (0);
        ibBoxFiltEncl.setBorderType    (0);
        //
        ibBoxFiltSub .setTitlePosition (0);
        ibBoxFiltSub .setBorderType    (0);

        ibBoxSchedEncl.setTitlePosition (0);
        ibBoxSchedEncl.setBorderType    (0);
        //
        ibBoxSchedSub .setTitlePosition (0);
        ibBoxSchedSub .setBorderType    (0);
        //
        //	Resize the splitter.
        float lvSplitPosFromDflts = NSUserDefaults.standardUserDefaults()
        .floatForKey("CnfgBuSplitPos");
        // floatForKey returns 0 when the key is missing, so a first launch clamps to the 158
        // minimum.
        if(lvSplitPosFromDflts < ivSpltTopMinHght)
            lvSplitPosFromDflts	=	ivSpltTopMinHght;
        //
        ivSpltTopCurHght		=	lvSplitPosFromDflts;
        //
        float lvDividerThickness = ibSplitView.dividerThickness();
        NSRect lvSplitFrame = ibSplitView.frame();
        NSRect lvCurBottomFrame = ibSpltMainBottom.frame();
        //
        NSRect lvNewTopFrame = new NSRect (0, 0, lvSplitFrame.width(), lvSplitPosFromDflts);
        // The bottom pane starts one divider below the top pane and takes the remaining height.
        // For a 400-high split view, a 158 top and a 9 divider give a bottom pane at y 167 that is
        // 233 high.
        NSRect lvNewBottomFrame = new NSRect (lvCurBottomFrame.x(),
                lvNewTopFrame.height() + lvDividerThickness,
                lvSplitFrame.width(),
                lvSplitFrame.height() - lvNewTopFrame.height() -lvDividerThickness);
        //
        ibSpltMainTop.setFrame (lvNewTopFrame);
        ibSpltMainBottom.setFrame (lvNewBottomFrame);
        //
        NSNotificationCenter.defaultCenter().addObserver (this,
                new NSSelector("aTablesContentsDidChange", new Class [] { NSNotification.class }),
                "BJListBoxChanged",
                null);
        //
        //	Get the clip box state from the user prefs.
        ivItemBoxIsExpanded		=
                !NSUserDefaults.standardUserDefaults().booleanForKey("CnfgBuItemClpsd");
        // The defaults hold collapsed flags, so a missing key reads false and the box starts
        // expanded.
        ivFltrBoxIsExpanded		=
                !NSUserDefaults.standardUserDefaults().booleanForKey("CnfgBuFltrClpsd");
        ivSchedBoxIsExpanded	=
                !NSUserDefaults.standardUserDefaults().booleanForKey("CnfgBuSchedClpsd");

        // Heights must be set before shuffleBoxes, which positions the boxes from their current
        // heights. The header image is toggled only for collapsed boxes, so each button must start
        // with the expanded image.
        setBoxHeight (BOX_ITEM,  ivItemBoxIsExpanded);
        if(!ivItemBoxIsExpanded)
            alternateButtonImage(ibBtnHeaderItems);

        setBoxHeight (BOX_FLTR,  ivFltrBoxIsExpanded);
        if(!ivFltrBoxIsExpanded)
            alternateButtonImage(ibBtnHeaderFilters);

        setBoxHeight (BOX_SCHED, ivSchedBoxIsExpanded);
        if(!ivSchedBoxIsExpanded)
            alternateButtonImage(ibBtnHeaderSched);

        // Runs once, after all three heights are set, since each box's position depends on the
        // heights of the boxes before it.
        shuffleBoxes();


        // The bottom pane starts hidden. The outer controller shows it through
        // doHideBottomSplit(false).
        doHideBottomSplit(true);
    }

    //	Called by the controller on the window controller after instantiation and
    // just before presenting.
    public boolean prepareForDisplay() {
        //
        ibBkupSetController.selectFirstLineOrCreateNew();
        //
        return true;
    }

    //	--------------------------------------------------------------------------
    //	Window control button actions.
    //	--------------------------------------------------------------------------
    //	The Items box expand / collapse button was clicked.
    public void pshHeaderItems (NSButton sender) {
        // alternateButtonImage reads the current image name, not the flag, so the image and the
        // flag must stay in step. The new state is saved before shuffleBoxes moves the boxes.
        alternateButtonImage (sender);

        if (ivItemBoxIsExpanded) {
            setBoxHeight (BOX_ITEM, false);
            ivItemBoxIsExpanded = false;
        } else {
            setBoxHeight (BOX_ITEM, true);
            ivItemBoxIsExpanded = true;
        }

        saveToDefaults();
        shuffleBoxes();
    }

    //	The Filters box expand / collapse button was clicked.
    public void pshHeaderFilters (NSButton sender) {
        // Same order of steps as pshHeaderItems, applied to the filters box.
        alternateButtonImage (sender);

        if (ivFltrBoxIsExpanded) {
            setBoxHeight (BOX_FLTR, false);
            ivFltrBoxIsExpanded = false;
        } else {
            setBoxHeight (BOX_FLTR, true);
            ivFltrBoxIsExpanded = true;
        }

        saveToDefaults();
        shuffleBoxes();
    }

    //	The Schedules box expand / collapse button was clicked.
    public void pshHeaderSched (NSButton sender) {
        // Same order of steps as pshHeaderItems, applied to the schedules box.
        alternateButtonImage (sender);

        if (ivSchedBoxIsExpanded) {
            setBoxHeight (BOX_SCHED, false);
            ivSchedBoxIsExpanded = false;
        } else {
            setBoxHeight (BOX_SCHED, true);
            ivSchedBoxIsExpanded = true;
        }

        saveToDefaults();
        shuffleBoxes();
    }

    //	--------------------------------------------------------------------------
    //	Public actions, sent by the menu items of the 'Backups' menu.
    //	--------------------------------------------------------------------------
    //	Controllable by this method are the menu items for the 'Backups' item on the
    // menu bar.
    //	This is arranged to track the selected backup set.
    //	@return	- true for enable, false for disable...
    public boolean validateMenuItem (NSMenuItem pMenuItem) {
        //
        switch(pMenuItem.tag()) {
            // Same test as the execute group: disabled while the set has unsaved changes or when
            // no set is selected.
            case MNU_TITLE :
                //	Only needed if we have a selected set AND its saved.
                if(ibBkupSetController.getDirtyWindow())
                    return false;
                //
                if(ibBkupSetController.getCurrentSet() == null)
                    return false;
                //
                return true;
            case MNU_EXECUTE :
            case MNU_PREVIEW :
            case MNU_REMOVESET :
            case MNU_DUPESET :
                //	Only needed if we have a selected set AND its saved.
                if(ibBkupSetController.getDirtyWindow())
                    return false;
                //
                if(ibBkupSetController.getCurrentSet() == null)
                    return false;
                //
                return true;
            // Does not need a selected set, so a first set can be added to an empty list.
            case MNU_ADDSET    :
                //	Only needed if we AREN'T editing an unsaved set...
                if(ibBkupSetController.getDirtyWindow())
                    return false;
                //
                return true;
            // Enabled only when a set is selected and has unsaved changes, the reverse of the
            // execute group.
            case MNU_CANCEL :
            case MNU_SAVE :
                //	Only needed if we have a selected set with unsaved changes.
                if(ibBkupSetController.getCurrentSet() == null)
                    return false;
                //
                if(ibBkupSetController.getDirtyWindow())
                    return true;
                return false;
            // Any tag without a case here is disabled.
            default : return false;
        }
    }

    //	Actions for the menu items for the 'Backups' item on the menu bar, passed
    // on to the backup set controller.
    public void buSetExecute(NSObject sender)   {   ibBkupSetController.pshExecuteNow(null);}
    public void buSetPreview(NSObject sender)   {   ibBkupSetController.pshPreview(null);}
    public void buSetAdd    (NSObject sender)   {   ibBkupSetController.pshBUSetAdd(null);}
    public void buSetRemove (NSObject sender)   {   ibBkupSetController.pshBUSetDelete(null);}
    public void buSetDupe   (NSObject sender)   {   ibBkupSetController.pshBUSetDupe(null);}
    public void buSetCancel (NSObject sender)   {   ibBkupSetController.pshCancel(null);}
    public void buSetSave   (NSObject sender)   {   ibBkupSetController.pshSave(null);}

    //	--------------------------------------------------------------------------
    //	Private methods.
    //	--------------------------------------------------------------------------
    //	Alter the image for the button.
    private void alternateButtonImage (NSButton pButton) {
        // Decides by the current image's name, so the button must hold a named image. Any name
        // other than "Expanded" switches to the expanded pair.
        if (pButton.image().name().equals("Expanded")) {
            pButton.setImage (NSImage.imageNamed("Collapsed"));
            pButton.setAlternateImage (NSImage.imageNamed("CollapsedPressed"));
        } else {
            pButton.setImage (NSImage.imageNamed("Expanded"));
            pButton.setAlternateImage (NSImage.imageNamed("ExpandedPressed"));
        }
    }

    //	--------------------------------------------------------------------------
    //	Methods handling NSTableData Changed for Main Tables.
    //	--------------------------------------------------------------------------
    //	Handler for notification when the contents of a List Box change. This causes
    // the
    //	window to resize the item list box and possible move the other boxes to aid
    // visibility.
    public void aTablesContentsDidChange (NSNotification pNotification) {
        //
        //	Update all of the boxes as the notification gives no details as to which box
        // it applies.
        setBoxHeight (BOX_ITEM , ivItemBoxIsExpanded);
        // Registered in awakeFromNib for "BJListBoxChanged". Each box is passed its own flag, so
        // collapsed boxes keep the collapsed height.
        setBoxHeight (BOX_FLTR , ivFltrBoxIsExpanded);
        setBoxHeight (BOX_SCHED, ivSchedBoxIsExpanded);
        //
        shuffleBoxes();
    }

    //	Resize the box containing the table, as the rows arrays contents change.
    private void setBoxHeight (int pBoxID, boolean pDoExpand) {
        //
        //	Get a reference to the box which needs to be resized.
        NSBox lvBox = null;
        //

        if      (pBoxID == BOX_ITEM)
            lvBox = ibBoxItemEncl;
        else if (pBoxID == BOX_FLTR)
            lvBox = ibBoxFiltEncl;
        else if (pBoxID == BOX_SCHED)
            lvBox = ibBoxSchedEncl;
        else {
            // The frame is left unchanged for an unknown id.
            BJLogger.addLine("BJConfigBackupWinController had an illegal box type passed to setBoxHeight(): "+
                    pBoxID);
            return;
        }

        //
        //	Use the index of the box to workout a new height, the row count to determine
        // how many rows
        //	within the table need to be displayed.
        int         lvRows = 0;
        Vector		lvVect = null;
        float       lvNewHeight	=	0;
        int   lvMinRows = 0;
        float lvRowHeight = 0;
        float lvXtraHeight = 0;
        //
        //	If we haven't collapsed the entire box.
        if(pDoExpand) {
            //	Get the variables we need, for the type of box selected.
            lvRows = 0;

            if (pBoxID == BOX_ITEM) {
                lvVect       = ibDataSourceItems.getArray();
                lvMinRows  = ivItemBoxMinRows;
                lvRowHeight  = ivItemBoxRowHeight;
                lvXtraHeight =	ivItemBoxXtraHeight ;
            } else if (pBoxID == BOX_FLTR) {
                lvVect       = ibDataSourceFltrs.getArray();
                lvMinRows  = ivFltrBoxMinRows;
                lvRowHeight  = ivFltrBoxRowHeight ;
                lvXtraHeight =	ivFltrBoxXtraHeight;
            } else if (pBoxID == BOX_SCHED) {
                lvVect       = ibDataSourceScheds.getArray();
                lvMinRows  = ivSchedBoxMinRows;
                lvRowHeight  = ivSchedBoxRowHeight;
                lvXtraHeight =	ivSchedBoxXtraHeight;
            } else
                BJLogger.addLine("BJConfigBackupWinController had an illegal box type passed to setBoxHeight(): "+
                        pBoxID);

            //
            //	Get the array row count and limit to the table's minimum.
            if (lvVect != null)
                lvRows		=	lvVect.size();

            // The height never falls below the minimum row count. Items with 2 rows get 4 * 18 +
            // 70 = 142, and with 10 rows 10 * 18 + 70 = 250. An empty filter or schedule list gets
            // 4 * 16 + 53 = 117.
            if (lvRows < lvMinRows)
                lvRows	=	lvMinRows;
            //
            //	Display without needing soft-wrap scrollers.
            lvNewHeight = (lvRows * lvRowHeight) + lvXtraHeight;
        }
        //
        //	We've been asked to hide the box contents.
        else {
            // A collapsed box is a fixed 26 high, whatever its row count.
            lvNewHeight	=	26;
        }
        //
        //	Get the x, y, width and calculated height for the box and set.
        NSRect lvCurRect = lvBox.frame();
        // Only the height changes here. shuffleBoxes sets the position and width afterwards.
        NSRect lvNewRect = new NSRect (lvCurRect.x(),
                lvCurRect.y(),
                lvCurRect.width(),
                lvNewHeight);
        //
        lvBox.setFrame (lvNewRect);
        lvBox.setNeedsDisplay (true);
        //
    }

    //	--------------------------------------------------------------------------
    //	Methods Handling Box Swapping / Swapping
    //	--------------------------------------------------------------------------
    //	Based on the sizes of the three table sub-boxes, shuffle them so that they
    // remain in an orderly
    //	fashion, with minimum gaps.
    private void shuffleBoxes() {
        //
        //	Get the document view's current frame...
        NSRect lvDocViewRect = ibSpltMainBottom.documentView().frame();
        //
        //	Local - reusable variables, simple-minded re-use...
        NSRect lvItemBoxFrameCur, lvFltrBoxFrameCur, lvSchedBoxFrameCur;
        // The current frames supply only heights. The x, y and width values are all recalculated.
        NSRect lvItemBoxFrameNew, lvFltrBoxFrameNew, lvSchedBoxFrameNew;
        //
        //	The width of the content area, minus the insets.
        float lvBoxWidth = lvDocViewRect.width() - ivBoxInsetFromLeft - ivBoxInsetFromRght;
        //
        //	Items box.
        lvItemBoxFrameCur    = ibBoxItemEncl .frame();
        // Boxes stack 8 apart, each y being the previous y plus its height plus 8. Heights 142,
        // 117 and 117 give y values 8, 158 and 283, and a document view height of 8 + 142 + 8 +
        // 117 + 8 + 117 + 8 = 408.
        lvItemBoxFrameNew    = new NSRect(ivBoxInsetFromLeft,
                ivBoxSpaceBtwnBoxes,
                lvBoxWidth,
                lvItemBoxFrameCur.height());
        //
        //	Filters box, below the items box.
        lvFltrBoxFrameCur    = ibBoxFiltEncl .frame();
        lvFltrBoxFrameNew    = new NSRect(ivBoxInsetFromLeft,
                lvItemBoxFrameNew.y() + lvItemBoxFrameNew.height() + ivBoxSpaceBtwnBoxes,
                lvBoxWidth,
                lvFltrBoxFrameCur.height());
        //
        //	Schedules box, below the filters box.
        lvSchedBoxFrameCur   = ibBoxSchedEncl.frame();
        lvSchedBoxFrameNew   = new NSRect(ivBoxInsetFromLeft,
                lvFltrBoxFrameNew.y() + lvFltrBoxFrameNew.height() + ivBoxSpaceBtwnBoxes,
                lvBoxWidth,
                lvSchedBoxFrameCur.height());
        //
        //	Calc the height of the NSView which contains the boxes.
        float lvNewHeight =
                ivBoxSpaceBtwnBoxes  +
                lvItemBoxFrameNew.height() +
                ivBoxSpaceBtwnBoxes  +
                lvFltrBoxFrameNew.height() +
                ivBoxSpaceBtwnBoxes  +
                lvSchedBoxFrameNew.height() +
                ivBoxSpaceBtwnBoxes;
        //
        //	create a NSRect describing the document view...
        NSRect lvDocViewRectNew	=	new NSRect (lvDocViewRect.x(),
                lvDocViewRect.y(),
                lvDocViewRect.width(),
                lvNewHeight);
        //
        //	Use the new NSRects to re-position all of the boxes.
        ibBoxItemEncl.setFrame (lvItemBoxFrameNew);
        ibBoxFiltEncl.setFrame (lvFltrBoxFrameNew);
        ibBoxSchedEncl.setFrame (lvSchedBoxFrameNew);
        //
        //	Change the document view to describe the content area.
        ibSpltMainBottom.documentView().setFrame (lvDocViewRectNew);
        //
        ibSpltMainBottom.setNeedsDisplay (true);
    }

    //	Values for Split Resizing.
    // The top pane keeps at least 158 and the bottom pane at least 110...
    public float splitViewConstrainMaxSplitPosition (NSSplitView sender,
            float proposedMax,
            int offset) {
        // Returns a position 110 short of the proposed maximum, so the bottom pane keeps at least
        // that height.
        return proposedMax - ivSpltBtmMinHght;
    }

    public float splitViewConstrainMinSplitPosition(NSSplitView sender,
            float proposedMin,
            int offset) {
        // Returns a position 158 past the proposed minimum, so the top pane keeps at least that
        // height.
        return proposedMin + ivSpltTopMinHght;
    }

    public void splitViewResizeSubviews(NSSplitView pSender, NSSize pOldSize) {
        //
        //	Keep the top box at its current height and give the rest to the bottom box.
        ivSpltTopCurHght = ibSpltMainTop.frame().height();
        float lvDividerThickness = pSender.dividerThickness();
        // The top pane keeps ivSpltTopCurHght, and the bottom pane absorbs the whole change in
        // size, starting one divider below the top pane.
        NSRect newFrame = pSender.frame();
        NSRect lvCurBottomFrame = ibSpltMainBottom.frame();
        //
        NSRect newTopFrame = new NSRect (0, 0, newFrame.size().width(), ivSpltTopCurHght);
        NSRect newBottomFrame = new NSRect (lvCurBottomFrame.x(),
                newTopFrame.size().height() + lvDividerThickness,
                newFrame.size().width(),
                newFrame.size().height() - newTopFrame.size().height() -lvDividerThickness);
        //
        ibSpltMainTop.setFrame (newTopFrame);
        ibSpltMainBottom.setFrame (newBottomFrame);
    }

    //	Test to see if its safe to close the window.
    //	On close we store away the window frame, split position and box states in
    // the UserDefs.
    public boolean windowShouldClose (NSNotification aNotification) {
        //
        if (ibBkupSetController.canWindowClose()) {

            // Defaults are written only when the set controller allows the close. Otherwise the
            // window stays open and nothing is saved.
            saveToDefaults();
            return true;
            //
        } else
            return false;
    }

    public void windowDidMove (NSNotification aNotification) {
        // Saves the split position and the box states as well as the frame.
        saveToDefaults();
    }

    // Save various parameters to NSUserDefaults
    public void saveToDefaults() {
        // Without a nib name the frame is not saved, but the split and box settings still are. The
        // split position stored is the top pane's actual height, which awakeFromNib reads back.
        if(ivNibName != null)	// if nib name was previously set then save the
            // window frame under it
            window().saveFrameUsingName(ivNibName);
        //

        NSUserDefaults lvDflts = NSUserDefaults.standardUserDefaults();
        //
        lvDflts.setFloatForKey(ibSpltMainTop.frame().height(), "CnfgBuSplitPos");
        //
        lvDflts.setBooleanForKey(!ivItemBoxIsExpanded,  "CnfgBuItemClpsd");
        lvDflts.setBooleanForKey(!ivFltrBoxIsExpanded,  "CnfgBuFltrClpsd");
        lvDflts.setBooleanForKey(!ivSchedBoxIsExpanded, "CnfgBuSchedClpsd");
    }

    /**
     * Empty. Setup happens in the constructor and in awakeFromNib.
     */
    public void windowDidLoad() {
    }
    //	--------------------------------------------------------------------------
}
