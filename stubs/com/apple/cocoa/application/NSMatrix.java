// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.ArrayList;

/** A grid of cells, row by row, columns wide; selecting a cell turns it on and the others off. */
public class NSMatrix extends NSControl {
	protected final ArrayList<NSCell> cells = new ArrayList<NSCell>();
	protected int columns = 1;
	protected int selectedRow = -1;
	protected boolean allowsEmptySelection;

	public NSMatrix() {
	}

	public int numberOfRows() {
		return (cells.size() + columns - 1) / columns;
	}

	/** null where there is no cell. */
	public NSCell cellAtLocation(int row, int column) {
		int i = row * columns + column;
		return row < 0 || column < 0 || column >= columns || i >= cells.size() ? null : cells.get(i);
	}

	public void selectCellAtLocation(int row, int column) {
		NSCell chosen = cellAtLocation(row, column);
		if (chosen == null) {
			if (allowsEmptySelection) {
				deselectAllCells();
			}
			return;
		}
		for (NSCell c : cells) {
			c.setState(c == chosen ? NSCell.OnState : NSCell.OffState);
		}
		selectedRow = row;
	}

	public void deselectAllCells() {
		if (!allowsEmptySelection) {
			return;
		}
		for (NSCell c : cells) {
			c.setState(NSCell.OffState);
		}
		selectedRow = -1;
	}

	public int selectedRow() {
		return selectedRow;
	}

	public void setAllowsEmptySelection(boolean flag) {
		allowsEmptySelection = flag;
	}
}
