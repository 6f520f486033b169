package com.bj5.ib;

import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPathUtilities;

import java.io.File;

/***************************************************
 An item of the outlineview, backed by a path on the
 disk.  Children are read lazily from the directory
 tree when they are first requested.
 ***************************************************/


public class BJMainItems extends NSObject {
	
	private static final long serialVersionUID = 1L;
	private String ivItemName;
	private BJMainItems parent;
	/**
	 * Filled once by children() and reused after that.
	 */
	private NSMutableArray children;   // Child items, null if not a directory
	private static BJMainItems root = null;
	
	
	public BJMainItems(String pName) {
		ivItemName = new String(pName);
		parent = null;
		children = null;
	}

	public BJMainItems root() {
		if(root == null) {
			root = new BJMainItems("");
		}
		return root;
	}
	
	
	public String ivItemName() {
		return ivItemName;
	}
	
	
	private BJMainItems setNameAndParent(String newpath, BJMainItems obj) {
		ivItemName = NSPathUtilities.lastPathComponent(newpath);
        parent = obj;
        return this;
	}
	
	/* Builds the child list from the directory listing on first use. */
	private NSMutableArray children() {
		String fullpath = fullpath();
		if (children == null) {
			File item = new File(fullpath);
			if (item.isDirectory()) {								
				String[] items = item.list();
				// list() returns null when the directory cannot be read, so the item is treated as
				// having no children.
				if (items == null) {
					children= null;
					return children;
				}
				
                int cnt = items.length;
                children = new NSMutableArray();
                for (int i=0; i<cnt; ++i) {
                    // The "Line" name is replaced at once by the last path component of items[i].
                    children.addObject(new BJMainItems("Line" + i).setNameAndParent(items[i], this));
                }
            } else {
                children = null;
            }
		}
		return children;
	}
	
	
	private String fullpath() {
		if (parent == null) {
			// Top-level items have no parent, so their path is just their name. A child "a" of
			// "Backup" gives "Backup/a".
			return ivItemName;
		}
		return parent.fullpath() + "/" + ivItemName;
	}
	
	
	public BJMainItems childAtIndex(int index) {
		return (BJMainItems) children().objectAtIndex(index);
	}
	
	
	public int numberOfChildren() {
		if(children() == null) return -1;
		return children.count();
	}
}
