package com.bj5.ib.backup;

import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

/**
 * Reports itself flipped and non-opaque and draws nothing, so subviews lay out from the top over
 * whatever lies behind.
 */
public class BJConfigFlippedView extends NSView {

    private static final long serialVersionUID = 1L;

    public BJConfigFlippedView() {
    }

    public BJConfigFlippedView(NSRect frameRect) {
        super(frameRect);
    }

    public boolean isOpaque() {
        return false;
    }

    // A flipped view has the (0,0) corner in the top-left instead of the bottom-left
    //	This makes life easier to work with changing box and view heights.
    public boolean isFlipped() {
        return true;
    }

    public void drawRect(NSRect frame) {
    }

    // Accept first responder status.
    public boolean acceptsFirstResponder() {
        return true;
    }
}
