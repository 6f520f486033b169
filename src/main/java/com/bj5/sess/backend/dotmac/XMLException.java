package com.bj5.sess.backend.dotmac;

import java.io.IOException;

/*
    - IOException for XML parsing and decoding failures */

public class XMLException extends IOException {

    public XMLException(String str) {
        super(str);
    }

    public XMLException(Exception cause) {
        // The cause's message is copied, and it may be null. The cause itself is kept for stack
        // traces.
        super(cause.getMessage());
        initCause(cause);
    }
}
