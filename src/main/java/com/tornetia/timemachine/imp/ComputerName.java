package com.tornetia.timemachine.imp;

import com.apple.cocoa.foundation.NSDictionary;

import java.io.File;
import java.io.IOException;

/**
 *  Reads the computer-name, two different ways, which may
 *  in principle disagree.
 */
public class ComputerName implements PlistFile.Extracting {
    /**
     * Output lines end at newline. One Task is reused for every scutil run.
     */
    private Task scTask = new Task((int)'\n');
    private String[] scCmd = new String[] { "scutil", "--get", "ComputerName" };
    private PlistFile scPlist = new PlistFile(new File(
        "/Library/Preferences/SystemConfiguration/preferences.plist"));

    private String plistName;

    /**
     *  Procures the computer-name using 'scutil'.
     */
    public String nameByExec()
        throws IOException
    {
        // Stops any earlier run that is still alive, so start() doesn't throw "Already active".
        scTask.stop();
        scTask.start(scCmd);
        // Only the first output line is read; this is null when scutil prints nothing.
        String name = scTask.next();
        return name;
    }

    /**
     *  Procures the computer-name from the system-configuration plist.
     */
    public String nameByPlist()
        throws IOException
    {
        // Cleared first so that a missing key, or a nonzero encoding, yields null instead of an
        // earlier name.
        plistName = null;
        scPlist.load(this);
        return plistName;
    }

    /**
     *  Takes the computer-name only when its encoding is 0.
     */
    public void extractFromPlist(NSDictionary dict)
        throws IOException
    {
        Object txt = PlistFile.objectForKeyPath(dict,
            "System/System/ComputerNameEncoding");
        if (txt instanceof Number) {
            Number result = (Number) txt;
            if (result.intValue() == 0) {
                txt = PlistFile.objectForKeyPath(dict,
                    "System/System/ComputerName");
                if (txt instanceof String) {
                    plistName = txt.toString();
                }
            }
        }
    }
}
