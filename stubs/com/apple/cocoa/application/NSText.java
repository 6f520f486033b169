// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSSize;

public class NSText extends NSView {
	protected final NSTextStorage textStorage = new NSTextStorage();
	protected NSRange selectedRange = new NSRange(0, 0);
	protected boolean editable = true;
	protected boolean selectable = true;
	protected boolean richText = true;
	protected boolean usesFontPanel = true;
	protected boolean drawsBackground = true;
	protected boolean horizontallyResizable;
	protected boolean verticallyResizable = true;
	protected NSSize maxSize;

	public NSText() {
	}

	public String string() {
		return textStorage.string();
	}

	public void setString(String text) {
		textStorage.setString(text);
		selectedRange = new NSRange(text.length(), 0);
	}

	public NSRange selectedRange() {
		return selectedRange;
	}

	public void setSelectedRange(NSRange range) {
		selectedRange = range;
	}

	public void scrollRangeToVisible(NSRange range) {
	}

	public void setEditable(boolean flag) {
		editable = flag;
	}

	public void setSelectable(boolean flag) {
		selectable = flag;
	}

	public void setRichText(boolean flag) {
		richText = flag;
	}

	public void setUsesFontPanel(boolean flag) {
		usesFontPanel = flag;
	}

	public void setDrawsBackground(boolean flag) {
		drawsBackground = flag;
	}

	public void setHorizontallyResizable(boolean flag) {
		horizontallyResizable = flag;
	}

	public void setVerticallyResizable(boolean flag) {
		verticallyResizable = flag;
	}

	public void setMaxSize(NSSize size) {
		maxSize = size;
	}

	/** Reads the text of an RTF file; false if there is no file or it can't be read. */
	public boolean readRTFDFromFile(String path) {
		if (path == null) {
			return false;
		}
		try (java.io.FileInputStream in = new java.io.FileInputStream(path)) {
			javax.swing.text.rtf.RTFEditorKit kit = new javax.swing.text.rtf.RTFEditorKit();
			javax.swing.text.Document doc = kit.createDefaultDocument();
			kit.read(in, doc, 0);
			setString(doc.getText(0, doc.getLength()));
			return true;
		} catch (java.io.IOException | javax.swing.text.BadLocationException e) {
			return false;
		}
	}
}
