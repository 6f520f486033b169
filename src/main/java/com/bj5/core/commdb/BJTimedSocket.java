package com.bj5.core.commdb;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a socket that must connect within a given time.
 */
public final class BJTimedSocket {
    /** Throws SocketTimeoutException (an InterruptedIOException) when pMillis pass first. */
    public static Socket getSocket(String pHost, int pPort, int pMillis) throws IOException {
        Socket lvSocket = new Socket();
        try {
            lvSocket.connect(new InetSocketAddress(pHost, pPort), pMillis);
        } catch (IOException e) {
            lvSocket.close();
            throw e;
        }
        return lvSocket;
    }
}
