package ixmeza.posixy;

/** Loads native libraries for the posixy classes, by their short name (as System.loadLibrary does).
*/
public class LibLoader {
    private static LibLoader theLoader = new LibLoader();

    /** Returns the shared loader. */
    public static LibLoader getLoader() {
        return theLoader;
    }

    /** Loads the named library from java.library.path. */
    public void loadLibrary(String libName) {
        System.loadLibrary(libName);
    }
}
