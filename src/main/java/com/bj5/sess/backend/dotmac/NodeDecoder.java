/*
 * Shared base of the DOM decoders: each subclass's decode inspects one node and either feeds the
 * builder or hands children on to another decoder, relying on these null-tolerant type, namespace
 * and name helpers.
 */
package com.bj5.sess.backend.dotmac;

import org.w3c.dom.Node;

/*
    - base class for the chain of DOM decoders */

abstract class NodeDecoder {

    protected NodeDecoder() {}

    protected abstract void decode(
        org.w3c.dom.Node node, MyBuilder listingBuilder, LogAdapter logger)
        throws Exception;

    protected void see(LogAdapter logger, Node node) {
        if (logger != null) {
            log(logger, ">> " + Path.visible("" + node, false));
        }
    }

    protected void log(LogAdapter logger, String text) {
        if (logger != null) {
            logger.log(text);
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    protected boolean isDAV(Node node) {
        if (node == null) return false;
        // The namespace match ignores case, and a node with no namespace yields false.
        return "DAV:".equalsIgnoreCase(node.getNamespaceURI());
    }

    protected boolean isElement(Node node) {
        if (node == null) return false;
        return (node.getNodeType() == Node.ELEMENT_NODE);
    }

    protected boolean isText(Node node) {
        if (node == null) return false;
        return (node.getNodeType() == Node.TEXT_NODE);
    }

    protected String unqualifiedName(Node node) {
        String name = node.getNodeName();
        String prefix = node.getPrefix();

        // For "D:href" with prefix "D" this skips 2 characters and returns "href".
        if (prefix == null || prefix.length() == 0) return name;
        //+prefix and the colon
        return name.substring(prefix.length() + 1);
    }
}
