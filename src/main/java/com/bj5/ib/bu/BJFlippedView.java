package com.bj5.ib.bu;

import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

/**
 * A flipped view makes the Y-axis origin start at the top, incrementing downwards.
 */
public class BJFlippedView extends NSView
{
	
	private static final long serialVersionUID = 1L;
	
	/** Creates a blank view of size zero. The origin and size can be set later */
	public BJFlippedView()
	{
		super();
	}
	
	/**
	 * Creates a NSView with the specified origin and size.
	 * 
	 * @param frameRect
	 *            The origin and size of the view.
	 */
	public BJFlippedView(NSRect frameRect)
	{
		super(frameRect);
	}
	
	/** Draws nothing; the view is transparent. */
	public void drawRect(NSRect frame)
	{
	}
	
	/**
	 * Not opaque, so views behind show through, since drawRect draws nothing.
	 */
	public boolean isOpaque()
	{
		return false;
	}
	
	public boolean acceptsFirstResponder()
	{
		return true;
	}
	
	/**
	 * Puts the origin at the top, so larger y values lie further down the view.
	 */
	public boolean isFlipped()
	{
		return true;
	}
	
}
