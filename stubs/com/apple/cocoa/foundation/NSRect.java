// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

public class NSRect {
	protected float x, y, width, height;

	public NSRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public float width() {
		return width;
	}

	public float height() {
		return height;
	}

	public float midX() {
		return x + width / 2;
	}

	public NSPoint origin() {
		return new NSPoint(x, y);
	}

	public NSSize size() {
		return new NSSize(width, height);
	}

	/** As Cocoa's NSMouseInRect: the edge nearer the origin is inside, the far one outside. */
	public boolean containsPoint(NSPoint point, boolean flipped) {
		float py = point.y();
		boolean inY = flipped ? py >= y && py < y + height : py > y && py <= y + height;
		return point.x() >= x && point.x() < x + width && inY;
	}
}
