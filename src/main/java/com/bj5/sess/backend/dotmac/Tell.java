/*
 * Debug printing of DOM trees to standard error: list walks a node and its children down to a
 * given depth, one line per node built by description, and always ends with a blank line, even
 * when describing throws.
 */
package com.bj5.sess.backend.dotmac;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/*
    DOM debugging output

    + static tools to print DOM nodes to System.err */

public class Tell {

    public static void list(String indent, Node node) {
        // Depth 1 prints the node and its direct children only, each child indented by one extra
        // blank.
        list(indent, " ", node, 1);
    }
    //-> * String indent - the indent of the first line
    //   * String subindent - added to the indent per level
    //   * Node node - the node to describe
    //   * int depth - number of child levels to describe
    public static void list(
    String indent, String subindent, Node node, int depth
    ) {
        try {
            describe(indent, subindent, node, depth);

        } catch (Exception why) {
            // Exceptions are printed rather than thrown, so debug output never stops the caller.
            why.printStackTrace();

        } finally {

            tell("");
        }
    }
    public static void describe(
    String indent, String subindent, Node node, int depth
    ) {
        describe(indent, node);

        // Depth counts the remaining child levels; at 0 only this node is printed.
        if (depth <= 0) return;

        --depth;
        indent += subindent;

        for (
            node = node.getFirstChild(); node != null;
            node = node.getNextSibling()) {
            describe(indent, subindent, node, depth);
        }
    }
    public static void describe(String indent, Node node) {
        tell(description(indent, node));
    }
    public static String description(String indent, Node node) {
        StringBuffer s = new StringBuffer();
        node.getNodeType();
        String nodeName = node.getNodeName();
        String nodeValue = node.getNodeValue();

        s.append(indent).append(nodeName);

        if (nodeValue != null) {
            s.append(": ").append(visible(nodeValue, true));
        }

        String namespace = node.getNamespaceURI();

        // An element D:href in namespace DAV: prints as "D:href (D=DAV:)".
        if (namespace != null) {
            s.append(" (");

            String prefix = node.getPrefix();
            if (prefix != null) {
                s.append(prefix).append("=");
            }
            s.append(namespace).append(")");
        }
        NamedNodeMap attrs = node.getAttributes();

        if (attrs != null) {
            int len = attrs.getLength();

            for (int i = 0; i < len; i++) {
                // Attributes follow after " - ", each as name=value with a trailing blank.
                if (i == 0) s.append(" - ");

                Node item = attrs.item(i);

                s.append(item.getNodeName()).append("=");
                s.append(item.getNodeValue()).append(" ");
            }
        }
        return s.toString();
    }
    private static String visible(String text, boolean visibleBlanks) {
        return Path.visible(text, visibleBlanks);
    }
    ////////////////////////////////////////////////////////////////////////////

    private static void tell(String text) {
        System.err.println(text);
    }
    private static void explain(Throwable caught) {
        caught.printStackTrace(System.err);
    }
}
