package com.bj5.sess.backend.dotmac;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*  --- NodeLongDecoder

    > [a DOM decoder element]:

    for a DAV element whose name starts with the given tag, hands its
    long text value to the builder */

class NodeLongDecoder extends NodeDecoder {

    protected String myTag;

    protected NodeLongDecoder(String elementName) {
        // The tag is lowercased once, so matching is case-insensitive. It is a prefix match, so
        // "quota" takes "quota-available-bytes" and "quota-used-bytes" alike.
        myTag = elementName.toLowerCase();
    }

    protected void decode(
    Node node, MyBuilder listingBuilder, LogAdapter logger
    ) throws Exception {
        if (! isElement(node)) return;
        if (! isDAV(node)) return;

        String unqualifiedName = unqualifiedName(node).toLowerCase();

        if (unqualifiedName.startsWith(myTag)) {
            decodeContent(
                unqualifiedName, (Element) node, listingBuilder, logger
            );
        }
    }

    protected void decodeContent(
    String unqualifiedName, Element node, MyBuilder listingBuilder,
    LogAdapter logger) throws Exception {
        Node child = node.getFirstChild();

        // Only a text first child is read. Empty elements, and text that isn't a plain long
        // (including text with surrounding blanks), are skipped without calling the builder.
        if (! isText(child)) return;
        try {
            String text = child.getNodeValue();
            long value = Long.parseLong(text);

            // The lowercased element name goes in as the href, with the parsed number.
            listingBuilder.addHref(unqualifiedName, value);

        } catch (NumberFormatException ignored) {}
    }
}
