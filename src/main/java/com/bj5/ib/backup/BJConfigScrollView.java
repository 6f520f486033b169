/*
 * An NSScrollView subclass that adds no behaviour; its constructor passes the frame straight to
 * NSScrollView.
 */
package com.bj5.ib.backup;

import com.apple.cocoa.application.NSScrollView;
import com.apple.cocoa.foundation.NSRect;

public class BJConfigScrollView extends NSScrollView {

    private static final long serialVersionUID = 1L;

    public BJConfigScrollView(NSRect frameRect) {
        super(frameRect);
    }

}
