package com.bj5.sess.backend.dotmac;

import org.w3c.dom.Node;

/*
    DOM decoder node

    Hands the text of a text node to the builder */

class NodeTextDecoder extends NodeDecoder {

    protected void decode(
    Node node, MyBuilder listingBuilder, LogAdapter logger
    ) throws Exception {
        if (! isText(node)) return;

        String text = node.getNodeValue();

        if (text != null) {
            // Each text node is reported separately, always with length 0.
            listingBuilder.addHref(text, 0L);
        }
    }
}
