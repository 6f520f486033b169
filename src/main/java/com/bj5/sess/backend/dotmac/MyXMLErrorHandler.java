package com.bj5.sess.backend.dotmac;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*
    SAX error handler: throws on every incident in strict mode, otherwise
    logs warnings and errors; fatal errors always throw. */

class MyXMLErrorHandler implements ErrorHandler {

    /**
     * True makes warnings and errors rethrow like fatal errors, which ends the parse with that
     * exception.
     */
    private final boolean fatal;
    private LogAdapter logger;

    protected MyXMLErrorHandler(boolean fatalWarnings, LogAdapter logger) {
        fatal = fatalWarnings;
        this.logger = logger;
    }

    public void warning(SAXParseException cause) throws SAXException {
        if (fatal) {
            // Rethrowing aborts parsing, and buildFromXML wraps the exception in XMLException.
            throw cause;
        }
        // most likely, warnings are not important...
        if (logger != null) {
            logger.log("SAX warning: " + cause.toString());
        }
    }

    public void error(SAXParseException cause) throws SAXException {
        if (fatal) {
            throw cause;
        }
        // in lax mode, let's annotate incidents...
        if (logger != null) {
            logger.log("SAX error: " + cause.toString());
        }
    }

    /**
     * Fatal errors throw in both modes, so malformed XML never yields a document.
     */
    public void fatalError(SAXParseException error) throws SAXException {
        throw error;
    }
}
