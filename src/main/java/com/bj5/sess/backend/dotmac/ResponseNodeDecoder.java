/*
 * Turns one DAV response element into a single builder call. It reads the first href text and
 * folds every propstat with a 2xx status into an Info record. It then reports the href with the
 * content length, or -1 when such a propstat lists a collection. Lookups search all descendants,
 * not only direct children, using the response element's own prefix.
 */
package com.bj5.sess.backend.dotmac;

import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
    -- decodes a DAV response element into href and length (-1 for folders)

*/
class ResponseNodeDecoder extends NodeDecoder {

    protected ResponseNodeDecoder() {}

    protected void decode(
    Node node, MyBuilder listingBuilder, LogAdapter logger
    ) throws Exception {
        see(logger, node);

        if (! isElement(node)) return;
        if (! isDAV(node)) return;

        String tag = "response";
        String unqualifiedName = unqualifiedName(node);
        if (! tag.equalsIgnoreCase(unqualifiedName)) return;
        Element responseNode = (Element) node;

        String name = firstChildsValue(responseNode, "href");
        if (name == null) return;
        log(logger, " * href: " + name);

        NodeList list = getByName(responseNode, "propstat");
        // A response without any propstat produces no entry at all.
        if (list.getLength() == 0) return;

        Info info = new Info();
        int len = list.getLength();

        for (int i = 0; i < len; i++) {
            Element propstat = (Element) list.item(i);

            log(logger, " . before propstatDecode()");
            propstatDecode(propstat, info);
            log(logger, " . after: " + info);
        }
        listingBuilder.addHref(name, info.len());
    }
    private void propstatDecode(Element propstat, Info info) {
        String text = firstChildsValue(propstat, "status");
        if (text == null) return;

        // e.g. "HTTP/1.1 200 OK"
        StringTokenizer splitter = new StringTokenizer(text);
        splitter.nextToken(); // protocol
        text = splitter.nextToken(); // status code

        // Non-2xx propstats, e.g. "404", are skipped so that missing properties do not change the
        // result.
        if (! text.startsWith("2")) return;

        // A collection marks a folder and skips the length; isDir later overrides any length
        // already read.
        if (getByName(propstat, "collection").getLength() != 0) {
            info.isDir = true;
            return;
        }
        text = firstChildsValue(propstat, "getcontentlength");
        if (text != null) {
            try {
                // An unparsable length keeps the previous value, which starts at 0.
                info.len = Long.parseLong(text);
            } catch (NumberFormatException ignored) {}
        }
    }
    private NodeList getByName(Element node, String tag) {
        String prefix = node.getPrefix();
        if (prefix != null && prefix.length() > 0) {
            // getElementsByTagName matches qualified names, so "href" under prefix "D" becomes
            // "D:href"; descendants with a different prefix would not match.
            tag = prefix + ":" + tag;
        }
        return node.getElementsByTagName(tag);
    }
    private String firstChildsValue(Element node, String tag) {
        NodeList list = getByName(node, tag);

        if (list.getLength() == 0) return null;
        Node child = list.item(0).getFirstChild();

        if (! isText(child)) return null;
        return child.getNodeValue();
    }
    // -- information store for HTTP/WebDAV node content
    static class Info {

        public long len = 0L;
        public boolean isDir = false;

        /**
         * For example, len 512 with isDir true yields -1.
         */
        public long len() { return isDir ? -1L : len; }

        public String toString() {
            return "" + len + ":" + (isDir ? "isDir" : "isFile");
        }
    };
}
