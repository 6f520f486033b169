package com.veldero.ib.bu;

import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

/**
 * Transparent view with a flipped coordinate system, so its content is laid
 * out from the upper-left corner. It draws nothing itself.
 */
public class BJFlippedView extends NSView {

   private static final long serialVersionUID = 1L;

   public BJFlippedView() {
      super();
   }

   public BJFlippedView(NSRect frameRect) {
      super(frameRect);
   }

   public void drawRect(NSRect frame) {
      // draws nothing

   }

   /**
    * Not opaque, so views behind it show through, since it draws nothing.
    */
   public boolean isOpaque() {
      return false;
   }

   /**
    * Lets this view take keyboard focus.
    */
   public boolean acceptsFirstResponder() {
      return true;
   }

   public boolean isFlipped() {
      return true; // stacks from top down and keeps upper-left
      // visible when resizing
   }
}
