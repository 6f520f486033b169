/*
 * An NSBox subclass that holds public references to an inner content box, a header button and a
 * header name field, and is built from a frame rectangle passed to NSBox.
 */
package com.bj5.ib.backup;

import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSRect;

public class BJConfigBoxElement extends NSBox {


    private static final long serialVersionUID = 1L;
    public NSBox contentBox;
    public NSButton headerButton;
    public NSTextField headerName;


    public BJConfigBoxElement(NSRect frameRect) {
        super(frameRect);
    }

    public void headerButtonClick(Object sender) {

    }

    public void awakeFromNib() {

    }


}
