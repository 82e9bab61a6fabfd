/*
 * Compares and searches W3C NodeLists by node identity (isSameNode), treating a null list or a
 * null array as empty.
 */
package com.ellelia.selenic.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NodeListUtil {
    private NodeListUtil() {
        // Do nothing
    }

    /**
     * True only when both hold the same nodes in the same order; for example, a null list with no
     * nodes gives 0 == 0, which is true.
     */
    public static boolean contentEquals(NodeList list, Node... nodes) {
        int listLength = (list != null) ? list.getLength() : 0;
        int arrayLength = (nodes != null) ? nodes.length : 0;
        boolean result = (listLength == arrayLength);
        for (int i = 0; (result) && (i < listLength); i++) {
            Node listNode = list.item(i);
            Node arrayNode = nodes[i];
            result = listNode.isSameNode(arrayNode);
        }
        return result;
    }

    /**
     * Returns the first matching position, or -1 when the node is absent or the list is null.
     */
    public static int indexOf(NodeList list, Node node) {
        int index = -1;
        int listLength = (list != null) ? list.getLength() : 0;
        for (int i = 0;(index < 0) && (i < listLength); i++) {
            if (list.item(i).isSameNode(node)) {
                index = i;
            }
        }
        return index;
    }
}
