/*
 * Filter that rejects pathnames held in a set, matched either exactly or, when partial, by suffix,
 * after lowering the case on both sides. Pathnames are added through add(), which turns a File
 * into its absolute path, and are tested through selfRejectsPathname. Serialization is refused in
 * both directions.
 */
package com.bj5.util;

import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbFilter;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The purpose of this class is to serve as a filter object that rejects the pathnames in a set, or, when
 * partial, the pathnames ending with one of them. Comparison is case-insensitive.
 */
public class PathnameSetFilter extends BJdbFilter {

    protected transient boolean isPartial;
    protected transient Set<String> pathnameSet;
    private static final long serialVersionUID = 101L;


    public PathnameSetFilter() {
        this(false);
    }

    public PathnameSetFilter(boolean isPartial) {
        // The base is built with an exact-match operator and a fixed placeholder name, and the
        // operator is then replaced to match isPartial.
        super(BJFilterFuncs.TYPE_FULLPATH, BJFilterFuncs.FILE_IS, "<PathnameSet>");
        this.isPartial = isPartial;
        this.pathnameSet = new HashSet<String>();
        // partial filters compare with "ends with", others with "is"
        setCompareOp(isPartial ? BJFilterFuncs.FILE_ENDWITH : BJFilterFuncs.FILE_IS);
    }
    
    public int size() {
    	return pathnameSet.size();
    }
    
    public void add(File file) {
    	if(file != null)
    		add(file.getAbsolutePath());
    }

    public void add(String pathname) {
        if ((pathname == null) || (pathname.length() == 0)) return;
        BJLogger.addTrace("tm.filters.add", pathname);
        // Entries are stored lowercased, so names that differ only in case count once; null and
        // empty names are skipped above.
        pathnameSet.add(canonical(pathname));
    }
    
    protected String canonical(String pathname) {
    	return pathname.toLowerCase();
    }

    @Override
    public boolean selfContained() {
        return true;
    }

    @Override
    public boolean selfRejectsPathname(String pathname) {
    	// A null pathname is rejected outright.
    	if(pathname == null) return true;
    	BJLogger.addTrace("tm.filters.test", pathname);
    	if(isPartial) {
    		// Partial mode scans every entry with endsWith, so the entry "a.txt" rejects
    		// "/Users/X/A.TXT" and also "/x/data.txt".
    		pathname = canonical(pathname);
    		for(String item : pathnameSet)
    			if(pathname.endsWith(item)) return true;
    		return false;
    	}
        return pathnameSet.contains(canonical(pathname));
    }

    // PROHIBIT SERIALIZATION
    /**
     * Throws NotSerializableException.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        // Both hooks throw, so writing or reading any instance fails even though a
        // serialVersionUID is declared.
        throw new NotSerializableException("Serialization of " + getClass().getName() + " is prohibited.");
    };

    /**
     * Throws NotSerializableException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new NotSerializableException("Serialization of " + getClass().getName() + " is prohibited.");
    };

}
