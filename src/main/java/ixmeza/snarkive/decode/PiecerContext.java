package ixmeza.snarkive.decode;

import ixmeza.io.FileAccess;
import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;

import java.util.Hashtable;

/**
 * What the piecers of a decoding share: the target forker, the decoded info and access,
 * named traits, whether the file was finished (success), and whether decoding may go on (alive).
 */
public class PiecerContext {
    private FileForker forker;
    private boolean verbose;
    private Hashtable traits = new Hashtable();
    private FileInfo info;
    private FileAccess access;
    private boolean succeeded;
    private boolean alive = true;
// ------------------------------------------------------------------------------
    public PiecerContext(FileForker forker, boolean verbose) {
        this.forker = forker;
        this.verbose = verbose;
    } // new
// ------------------------------------------------------------------------------
    public FileForker getForker() { return forker; }
    public boolean isVerbose() { return verbose; }

    public Object getTrait(Object key) {
        return traits.get(key);
    }

    /** A null value removes the trait. */
    public void putTrait(Object key, Object value) {
        if (value == null)
            traits.remove(key);
        else
            traits.put(key, value);
    }

    public FileInfo getInfo() { return info; }
    public void setInfo(FileInfo fi) { info = fi; }
    public FileAccess getAccess() { return access; }
    public void setAccess(FileAccess fa) { access = fa; }

    /** The file was finished. */
    public void success() { succeeded = true; }
    public boolean isSuccess() { return succeeded; }

    public boolean isAlive() { return alive; }

    /** No more decoding until reset(). */
    public void end() { alive = false; }

    /** Alive again, with no traits, info, access or success. */
    public void reset() {
        traits.clear();
        info = null;
        access = null;
        succeeded = false;
        alive = true;
    }
} // class
