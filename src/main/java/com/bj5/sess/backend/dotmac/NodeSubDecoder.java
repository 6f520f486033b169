/*
 * One link in a decoder chain: a matching DAV element forwards every child node, including text
 * and whitespace, to the next decoder, so nesting these builds a path such as
 * multistatus/response/href.
 */
package com.bj5.sess.backend.dotmac;

import org.w3c.dom.Node;

/*
    Matches a DAV element by tag and passes each of its children
    to the child decoder */

class NodeSubDecoder extends NodeDecoder {

    protected String myTag;
    protected NodeDecoder childDecoder;

    protected NodeSubDecoder(String elementName, NodeDecoder childDecoder) {
        this.myTag = elementName;
        this.childDecoder = childDecoder;
    }

    protected void decode(
    Node node, MyBuilder listingBuilder, LogAdapter logger
    ) throws Exception {
        if (! isElement(node)) return;
        if (! isDAV(node)) return;
        String unqualifiedName = unqualifiedName(node);

        // A null tag matches any DAV element, and names compare ignoring case.
        if (myTag == null || myTag.equalsIgnoreCase(unqualifiedName)) {
            for (
                node = node.getFirstChild(); node != null;
                node = node.getNextSibling()
            ) {
                childDecoder.decode(node, listingBuilder, logger);
            }
        }
    }
}
