package ixmeza.util;

/**
 * Chooses the FileForker class for the platform running.
 */
public class MacPlatform {
    /** The one FileForker of this platform; it makes and follows no aliases. */
    private static final String FORKER = "ixmeza.io.imp.mac.macosx.MacOSXForker";

    /**
     * Ask for a forker that resolves aliases (true) or one that leaves them (false). There are no
     * aliases here, so both are the one forker and nothing changes.
     */
    public static void setFactoryResolving(boolean resolve) {
    }

    /** The FileForker class name for this platform. */
    public static String selectFactoryBinding() {
        return FORKER;
    }

    /** The class named by the system property propName if set, else the platform's binding. */
    public static String selectFactoryName(String propName) {
        String name = System.getProperty(propName, "");
        return (name.length() > 0) ? name : selectFactoryBinding();
    }
} // class
