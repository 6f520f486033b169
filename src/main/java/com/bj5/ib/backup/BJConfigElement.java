/*
 * A non-opaque NSView whose expandCollapse action, driven by a toggle button, shows or hides the
 * changeable box, resizes the enclosing box to match and then redraws.
 */
package com.bj5.ib.backup;

import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

public class BJConfigElement extends NSView {

    private static final long serialVersionUID = 1L;
    //	Controls
    public NSTextField elementName;
    public NSBox enclosingBox;
    public NSBox changableView;
    public NSButton triangle;

    public BJConfigElement(NSRect frameRect) {
        super(frameRect);
    }

    /**
     * False tells AppKit to draw whatever lies behind this view, since drawRect paints nothing of
     * its own.
     */
    public boolean isOpaque() {
        return false;
    }

    public void drawRect(NSRect aRect) {

    }

    /**
     * Only the height changes: with a 150-high changeable box, the on state makes the enclosing
     * box 250 high, while the off state sets 100 whatever the content; the box title reports which
     * state was seen.
     */
    public void expandCollapse(NSButton sender) {
        if(sender.state() == NSCell.OnState) {
            changableView.setTitle("state() is NSCell.OnState");
            changableView.setHidden(false);

            NSRect changeViewFrame = changableView.frame();
            NSRect origFrame = enclosingBox.frame();

            NSRect newFrame = new NSRect (origFrame.x(), origFrame.y(), origFrame.width(), changeViewFrame.height()+100);
            enclosingBox.setFrame(newFrame);

        } else {
            changableView.setTitle("state() is NSCell.OffState");
            changableView.setHidden(true);

            NSRect origFrame = enclosingBox.frame();
            NSRect newFrame = new NSRect (origFrame.x(), origFrame.y(), origFrame.width(), 100);
            enclosingBox.setFrame(newFrame);
        }
        display();
    }

    public void colourWellClick(Object sender) {

    }
}
