package ixmeza.posixy;

/** This class has a suite of static methods that provide miscellaneous functions
supporting the posixy class calls.
*/
public class Util {
    /** Returns the non-null string that represents the non-null[] objs separated by a given separator string.
    @param separator    placed between successive elements.
    @param objs         An array of objects, where some may be null or have a null toString().
    @return the non-null string that represents the non-null[] objs separated by the given separator string.
    */
    public static String toSeparatedString(String separator, Object[] objs) {
        // A null or empty array gives "", never null.
        if (null==objs || 0==objs.length) return "";
        StringBuffer sb = new StringBuffer();
        boolean subsequentElement = false;
        for(int i=0; i<objs.length; i++) {
            Object obj = objs[i];
            if (null==obj) continue;
            String str = obj.toString();
            if (null==str) continue;
            // The separator only goes between elements that are actually appended, so skipped
            // nulls leave no doubled separators. For example, {"a", null, "b"} with "," gives
            // "a,b".
            if (subsequentElement) sb.append(separator);
            subsequentElement = true;
            sb.append(str);
        }
        return sb.toString();
    }

    /** Utility method to convert a (possibly bogus) buffer of zero-terminated UTF8 bytes to the java String.
    @return a proper String built from the given buffer, or "" if the buffer is null or doesn't contain valid string data.
    */
    public static String bufName(byte[] names, int beginTypePos, int maxNameLen) {
        if (null==names) return "";
        // ensure names bounds
        if (beginTypePos > names.length || beginTypePos+maxNameLen > names.length) return "";
        // endTypePos is exclusive, and the check above keeps it at most names.length.
        int endTypePos   = beginTypePos + maxNameLen;
        // stop at the first null byte, if any
        for(int i=beginTypePos; i < endTypePos; i++) {
            if (0 == names[i]) {
                // The length is cut to the bytes before the first zero. For example, "hfs\0..." in
                // a 16-byte slot decodes only 3 bytes. With no zero byte, all maxNameLen bytes are
                // decoded.
                maxNameLen = (i - beginTypePos);
                break;
            }
        }
        String rtnName = "";
        // If decoding throws, rtnName stays "", so callers always get a non-null String.
        try { rtnName = new String(names, beginTypePos, maxNameLen, "utf8"); }
        catch (Exception e) { ; }
        return rtnName;
    }

    /** Loads the Posixy native library.
    */
    static void loadLib() {
        LibLoader.getLoader().loadLibrary("Posixy");
    }
}
