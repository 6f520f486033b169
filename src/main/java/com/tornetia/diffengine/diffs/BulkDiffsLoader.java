/*
 * Read-only, lazily filled view over another BulkDiffs: each read first calls load(), then
 * forwards to the wrapped object. On first use, load gives the wrapped object a byte array of the
 * requested bulk size if it has none, and lets a subclass fill it through fillBuf. The size field
 * holds the bulk size until loading and -1 afterwards. A failed fill leaves the wrapped object
 * with an empty array, and put always throws.
 */
package com.tornetia.diffengine.diffs;

import com.tornetia.diffengine.api.Differences;

abstract
public class BulkDiffsLoader extends BulkDiffs {
    public static boolean DEBUG = false;
    
    static {
        try {
            // Boolean.getBoolean is true only when the debug.BulkLoader property equals "true",
            // ignoring case.
            DEBUG = Boolean.getBoolean("debug.BulkLoader");
        }
        catch (Throwable ignored) {
            /* SecurityException, NullPointerException or IllegalArgumentException */
        }
    }

    protected final BulkDiffs wrapped;
    
    public BulkDiffsLoader(BulkDiffs wrapped, int bulkSize) {
        super(wrapped.slots(), wrapped.digestSize());
        this.wrapped = wrapped; /* final */
        // Negative bulk sizes become 0, and load then hands an empty array to the wrapped object
        // without filling it.
        this.size = (bulkSize < 0 ? 0 : bulkSize);
    }

    protected void newArray() { super.bulk = null; }
    public byte[] bulkArray() { load(); return wrapped.bulkArray(); }
    
    /**
     * Forwards without loading, so it reports the wrapped object's size rather than the pending
     * bulk size kept in this.size.
     */
    public int size() { return wrapped.size(); }
    public boolean differsAt(int slot) { load(); return wrapped.differsAt(slot); }
    public int scan(int slot) { load(); return wrapped.scan(slot); }
    public boolean matches(int slot, byte[] hashData) { load(); return wrapped.matches(slot, hashData); }

    public boolean canPut() { return false; }
    public void put(int slot, byte[] hashData) { throw new IllegalArgumentException("Immutable: can't put()"); }
    
    public int get(int slot, byte[] hashBuf, int offset) { load(); return wrapped.get(slot, hashBuf, offset); }

    protected void wrappedSetBulk(byte[] bulkArray) { wrapped.bulk = bulkArray; }
    
    /** loads the wrapped bulk once; a size of -1 marks it as loaded */
    protected void load() {
        if (size < 0) return;
        byte[] bulkBuf = wrapped.bulkArray();
        if (bulkBuf == null) wrappedSetBulk(bulkBuf = newBuf(size));
        // Marked loaded before filling, so a failing fillBuf is never retried.
        size = -1;
        if (bulkBuf.length == 0) return;
        try {
            fillBuf(bulkBuf);
        }
        catch (Exception why) {
            // On any failure the wrapped object gets an empty bulk rather than keeping a
            // half-filled one.
            wrappedSetBulk(new byte[0]);
        }
    }
    
    /**
     * Subclasses may override this to supply the buffer that load gives to the wrapped object.
     */
    protected byte[] newBuf(int size) {
        return new byte[size];
    }

    abstract
    protected void fillBuf(byte[] buf) throws Exception ;
    
    protected void loading() {
        System.out.println("** BulkDiffsLoader: " + this + ", loading: " + wrapped);
    }
}
