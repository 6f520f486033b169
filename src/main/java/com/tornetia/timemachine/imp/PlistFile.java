package com.tornetia.timemachine.imp;

import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSPropertyListSerialization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 *  A Property List file.
 */
public
class PlistFile {
    private final File plistFile;

    /**
     *  Designates the file which will be loaded upon demand.
     */
    public PlistFile(File f) {
        plistFile = f;
    }

    public File getFile() {
        return plistFile;
    }

    /**
     *  Verifies that the file can be opened for reading.
     */
    private void checkReadable(File file)
        throws IOException
    {
        // Directories and missing paths fail with FileNotFoundException before any Cocoa call is
        // made.
        if (!file.isFile()) {
            throw new FileNotFoundException("Not an accessible file: " + file);
        }

        // Make sure the file can actually be opened before
        // passing a file-object into the Cocoa stuff.

        InputStream istr = new FileInputStream(file);
        istr.close();
    }

    /**
     *  Reads and parses the plist file into a structure, then
     *  hands it to the extracter.
     */
    public void load(Extracting extracter)
        throws IOException
    {
        load(plistFile, extracter);
    }

    /**
     *  Reads and parses an arbitrary plist file into a structure, then
     *  hands it to the extracter.
     */
    public void load(File file, Extracting extracter)
        throws IOException
    {
        checkReadable(file);

        // Cocoa objects made while parsing are released when the pool pops. The extracter must
        // copy out whatever it keeps before it returns.
        int pool = NSAutoreleasePool.push();
        try {
            NSData data = new NSData(file);

            int format = 0;
            int[] pFormat = new int[1];
            // One-slot out-parameters. The error text starts as a fallback, which is thrown if the
            // result isn't a dictionary.
            String[] pErrDescr = new String[] {
                "No plist dictionary"
            };

            Object result = NSPropertyListSerialization
                .propertyListFromData(data, format, pFormat, pErrDescr);
            // Anything other than a dictionary is an IOException, including a null result from a
            // failed parse.
            if (result instanceof NSDictionary) {
                NSDictionary dict = (NSDictionary) result;
                extracter.extractFromPlist(dict);
            }
            else {
                throw new IOException(pErrDescr[0]);
            }
        }
        finally {
            NSAutoreleasePool.pop(pool);
        }
    }

    /**
     *  Static parsing support for walking the tree.
     */
    public static Object objectForKeyPath(NSDictionary dict, String keypath)
        throws FileNotFoundException
    {
        // key holds the last token looked up, so the error names the entry whose value wasn't a
        // dictionary.
        String key = keypath;
        StringTokenizer keys = new StringTokenizer(keypath, "/");
        // An empty path, or one made only of slashes, gives null.
        if (! keys.hasMoreTokens()) {
            return null;
        }

        // The tokenizer skips leading, trailing and doubled slashes, so "/a//b" reads as a then b.
        // A missing last key gives null; a missing earlier key throws, since null isn't a
        // dictionary.
        Object elem = dict;
        while (keys.hasMoreTokens()) {
            if (elem instanceof NSDictionary) {
                dict = (NSDictionary) elem;
                key = keys.nextToken();
                elem = dict.objectForKey(key);
            }
            else {
                throw new FileNotFoundException(
                    "bad element: " + key + " in: " + keypath);
            }
        }

        return elem;
    }

    public interface Extracting {
        /**
         *  Gets the piece(s) out of a plist and does something with them.
         */
        public void extractFromPlist(NSDictionary dict)
            throws IOException;
    }
}
