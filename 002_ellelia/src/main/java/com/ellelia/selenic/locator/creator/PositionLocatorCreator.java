/*
 * Builds one locator for a DOM node from the chain of tag names between the node and its context,
 * walking upward one parent at a time. Each element on the way adds a tag-name step, with a
 * 1-based index when the parent has several children of that name. After each step the path, alone
 * or after a cached head locator, is tested with isUnambiguous, and the first one that passes is
 * returned. Results are cached per instance in two node-keyed maps that later calls consult before
 * building anything.
 */
package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.CompoundLocator;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.locator.model.IndexLocator;
import com.ellelia.selenic.locator.model.TagNameLocator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates locators from the tag name path of the element, indexed among
 * same-named siblings where needed.
 */
public class PositionLocatorCreator extends LocatorCreator {
	@Override
	public List<ILocator> createLocators(Node node, Node contextNode, ILocatorIntelligence intelligence) {
		// Wraps the single result in an immutable one-element list, or returns null when no
		// unambiguous path was found.
		ILocator locator = createLocator(node, contextNode, intelligence);
		return locator != null ? Collections.singletonList(locator) : null;
	}

	private ILocator createLocator(Node node, Node contextNode, ILocatorIntelligence intelligence) {
		if (node == null) {
			return null;
		}
		// A text or other non-element node is resolved to its nearest element ancestor, and that
		// element is what every uniqueness check must single out.
		Element targetElement = findElement(node);
		if (targetElement == null) {
			return null;
		}
		if (contextNode == null) {
			// Without an explicit context the owner document is used, which makes the compound
			// locator absolute.
			contextNode = node.getOwnerDocument();
		}
		boolean absolute = (contextNode instanceof Document);
		CompoundLocator positionLocator = new CompoundLocator(absolute);
		Node parent;
		Node current = node;
		while (current != null && !(current instanceof Document)) {
			CompoundLocator storedLocator = storedLocators.get(current);
			// A node passed on an earlier call short-circuits the walk: the stored locator is
			// copied and the steps built so far are appended after it.
			if (storedLocator != null) {
				// We already have a locator for this element, append it with
				// previously computed one.
				CompoundLocator locator = new CompoundLocator(storedLocator);
				locator.addLast(positionLocator);
				storeLocators(node, locator);
				return locator;
			}
			parent = current.getParentNode();
			// Character data such as text nodes adds no step, but the walk still moves on to its
			// parent.
			if (!(current instanceof CharacterData)) {
				String nodeName = current.getNodeName();
				ILocator currentPath = new TagNameLocator(nodeName);
				// The context node itself never gets an index. Example: a parent with children
				// div, span, div and current as the second div gives count 2 and index 1, so the
				// step becomes div with index 2; a lone div stays unindexed.
				if (parent != null && current != contextNode) {
					int count = 0, index = -1;
					NodeList siblings = parent.getChildNodes();
					for (int i = 0; i < siblings.getLength(); ++i) {
						Node sibling = siblings.item(i);
						if (nodeName.equals(sibling.getNodeName())) {
							if (sibling == current) {
								index = count;
							}
							count++;
						}
					}
					if (count > 1 && index >= 0) {
						currentPath = new IndexLocator(currentPath, index + 1);
					}
				}
				positionLocator.add(currentPath);
				// A head cached for the parent is tried as a prefix first, since it may make a
				// shorter path unambiguous.
				CompoundLocator possibleLocator = possibleLocators.get(parent);
				if (possibleLocator != null) {
					CompoundLocator locator = new CompoundLocator(absolute);
					locator.add(possibleLocator, positionLocator);
					if (isUnambiguous(locator.toXPath(), targetElement, contextNode)) {
						storeLocators(node, locator);
						return locator;
					}
				}
				if (isUnambiguous(positionLocator.toXPath(), targetElement, contextNode)) {
					storeLocators(node, positionLocator);
					return positionLocator;
				}
			}
			current = parent;
		}
		// Reaching the document without a unique path yields null.
		return null;
	}

	/**
	 * Returns the node itself if it is an element, otherwise the first element ancestor, or null
	 * if there is none.
	 */
	private Element findElement(Node node) {
		Element element = null;
		while (node != null && element == null) {
			if (node instanceof Element) {
				element = (Element) node;
			} else {
				node = node.getParentNode();
			}
		}
		return element;
	}

	/**
	 * Entries are keyed by the element, never by a character-data node, so a later walk that
	 * passes through that element finds them. For locators of more than one step, the head is also
	 * recorded in possibleLocators.
	 */
	private void storeLocators(Node node, CompoundLocator locator) {
		CompoundLocator currentLocator = locator;
		Node currentNode = node;
		if (currentNode instanceof CharacterData) {
			currentNode = currentNode.getParentNode();
		}
		storedLocators.put(currentNode, locator);
		if (currentLocator.size() > 1) {
			CompoundLocator head = currentLocator.getHead();
			if (head != null) {
				currentLocator = head;
				currentNode.getParentNode();
				possibleLocators.put(currentNode, currentLocator);
			}
		}
	}

	/**
	 * Node to full locator, reused when a later walk passes through the same node.
	 */
	private final Map<Node, CompoundLocator> storedLocators = new HashMap<>();
	/**
	 * Node to head locator, looked up by parent during the walk.
	 */
	private final Map<Node, CompoundLocator> possibleLocators = new HashMap<>();
}
