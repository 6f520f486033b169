// Stands in for the macOS IOKit power-assertion wrapper (com.tornetia.iokit.IOKitJNIWrapper): this
// host takes no power assertions, so it only keeps whether the program asked to keep it awake.
package com.tornetia.iokit;

public class IOKitJNIWrapper {
    private static final IOKitJNIWrapper INSTANCE = new IOKitJNIWrapper();

    private boolean sleepPrevented;

    public static IOKitJNIWrapper getInstance() {
        return INSTANCE;
    }

    /** Asks that the machine stay awake until allowSleep(); asking twice holds one request. */
    public synchronized void preventSleep() {
        sleepPrevented = true;
    }

    /** Drops the request, if one is held. */
    public synchronized void allowSleep() {
        sleepPrevented = false;
    }
}
