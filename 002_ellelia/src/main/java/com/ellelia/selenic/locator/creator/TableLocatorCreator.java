/*
 * Builds one locator for a node inside an HTML table that names the cell by row and column instead
 * of by raw position. It walks from the node up toward the document and turns each element into a
 * step. td/th elements only record their column number, and the enclosing tr becomes a
 * TableCellLocator built from a row header, a column header, a key column with unique values, or
 * plain indices. Uniqueness is tested only once the parent is outside table structure, and a
 * result is returned only if a table tag was passed, so nodes outside tables yield null. It shares
 * the node-keyed caching scheme of the position-based creator.
 */
package com.ellelia.selenic.locator.creator;

import com.ellelia.selenic.locator.model.CompoundLocator;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.locator.model.IndexLocator;
import com.ellelia.selenic.locator.model.TableCellLocator;
import com.ellelia.selenic.locator.model.TagNameLocator;
import com.ellelia.selenic.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates locators for tables cells with row and column headers.
 */
public class TableLocatorCreator extends LocatorCreator {
	@Override
	public List<ILocator> createLocators(Node node, Node contextNode, ILocatorIntelligence intelligence) {
		// Wraps the single result in a one-element list, or returns null.
		ILocator locator = createLocator(node, contextNode, intelligence);
		return locator != null ? Collections.singletonList(locator) : null;
	}

	private ILocator createLocator(Node node, Node contextNode, ILocatorIntelligence intelligence) {
		if (node == null) {
			return null;
		}
		Element targetElement = findElement(node);
		if (targetElement == null) {
			return null;
		}
		if (contextNode == null) {
			contextNode = node.getOwnerDocument();
		}
		// An absolute locator is used when the context, possibly defaulted to the owner document,
		// is a Document.
		boolean absolute = (contextNode instanceof Document);
		CompoundLocator tableLocator = new CompoundLocator(absolute);
		boolean foundTable = false;
		// The 1-based column of the cell passed most recently; the tr step consumes it and then
		// resets it.
		int columnIndex = 0;
		Node parent;
		Node current = node;
		while (current != null && !(current instanceof Document)) {
			CompoundLocator storedLocator = storedLocators.get(current);
			if (storedLocator != null) {
				// We already have a locator for this element, append it with
				// previously computed one.
				if (foundTable) {
					CompoundLocator locator = new CompoundLocator(storedLocator);
					locator.addLast(tableLocator);
					storeLocators(node, locator);
					return locator;
				}
				return null;
			}
			parent = current.getParentNode();
			if (!(current instanceof CharacterData)) {
				String nodeName = current.getNodeName();
				// foundTable becomes true once any visited tag is table-related and stays true.
				foundTable = foundTable || TAGS_TO_CONTINUE.contains(nodeName.toLowerCase());

				ILocator currentPath = new TagNameLocator(nodeName);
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
					// Cells add no step of their own. Example: the third td among three td
					// siblings gives index 2, so columnIndex is 3.
					if (nodeName.equalsIgnoreCase(NL_TD) || nodeName.equalsIgnoreCase(NL_TH)) {
						columnIndex = index + 1;
						currentPath = null;
					} else if (nodeName.equalsIgnoreCase(NL_TR)) {
						// A row with a th uses that header text as the row name. Its column name
						// comes from the header at columnIndex + 1, and if that header is missing
						// the cell falls back to the bare index.
						String rowName = getRowName(current);
						if (rowName != null) {
							String columnName = getColumnName(current, columnIndex + 1);
							if (columnName != null) {
								currentPath = new TableCellLocator(columnName, rowName);
							} else {
								currentPath = new TableCellLocator(columnIndex, rowName);
							}
						} else {
							// Without a row header, the cell is named by its column header, or by
							// its index when the header is blank. The row is identified by a key
							// cell from another unique-valued column, or by the row's 1-based
							// position when no key exists.
							String columnName = getColumnName(current, columnIndex);
							CellLocation key = getKey(current, columnIndex);
							String keyColumnName = null;
							if (key != null) {
								keyColumnName = getColumnName(current, key.getColumn());
							}
							if (!StringUtil.hasContent(columnName)) {
								if (key == null) {
									currentPath = new TableCellLocator(columnIndex, index + 1);
								} else if (keyColumnName == null) {
									currentPath = new TableCellLocator(columnIndex, key.getValue(), key.getColumn());
								} else {
									currentPath = new TableCellLocator(columnIndex, key.getValue(), keyColumnName);
								}
							} else {
								if (key == null) {
									currentPath = new TableCellLocator(columnName, index + 1);
								} else if (!StringUtil.hasContent(keyColumnName)) {
									currentPath = new TableCellLocator(columnName, key.getValue(), key.getColumn());
								} else {
									currentPath = new TableCellLocator(columnName, key.getValue(), keyColumnName);
								}
							}
						}
						// Reset so that an outer row, as in nested tables, does not reuse this
						// cell's column.
						columnIndex = 0;
					} else {
						if (count > 1 && index >= 0) {
							currentPath = new IndexLocator(currentPath, index + 1);
						}
					}
				}
				// A null path, from a td or th, is skipped so no step is added.
				if (currentPath != null) {
					tableLocator.add(currentPath);
				}
				CompoundLocator possibleLocator = possibleLocators.get(parent);
				if (possibleLocator != null) {
					CompoundLocator locator = new CompoundLocator(absolute);
					locator.add(possibleLocator, tableLocator);
					if (isUnambiguous(locator.toXPath(), targetElement, contextNode)) {
						if (foundTable) {
							storeLocators(node, locator);
							return locator;
						}
						// An unambiguous result found before any table tag is rejected, because
						// other creators handle non-table locators.
						return null;
					}
				}
				// Checking is postponed while the parent is still table structure, so the walk
				// always climbs out of the table before testing the locator.
				if (!TAGS_TO_CONTINUE.contains(parent.getNodeName().toLowerCase())) {
					if (isUnambiguous(tableLocator.toXPath(), targetElement, contextNode)) {
						if (foundTable) {
							storeLocators(node, tableLocator);
							return tableLocator;
						}
						return null;
					}
				}
			}
			current = parent;
		}
		return null;
	}

	/**
	 * Finds a key for the row: the first td column whose trimmed values differ in every sibling
	 * row, excluding the 1-based skipIndex column. It returns that column's 1-based number and
	 * this row's value. Only td cells count as columns, and null means no such column.
	 */
	private CellLocation getKey(Node tr, int skipIndex) {
		if (!NL_TR.equalsIgnoreCase(tr.getNodeName())) {
			return null;
		}
		Node table = tr.getParentNode();
		if (table == null) {
			return null;
		}
		NodeList row = tr.getChildNodes();
		List<String> cellValues = new ArrayList<>();
		List<Set<String>> columnValues = new ArrayList<>(); // non-unique entry is null
		for (int i = 0; i < row.getLength(); i++) {
			Node child = row.item(i);
			if (NL_TD.equalsIgnoreCase(child.getNodeName())) {
				// Once skipIndex - 1 cells have been collected, the next one is the skipped
				// column. Its null entries keep the later positions aligned with td order.
				if (columnValues.size() == skipIndex - 1) {
					// skip such columns
					cellValues.add(null);
					columnValues.add(null);
				} else {
					Set<String> column = new HashSet<>();
					String value = child.getTextContent().trim();
					column.add(value);
					columnValues.add(column);
					cellValues.add(value);
				}
			}
		}

		NodeList tableRows = table.getChildNodes();
		int count = 0, index = -1;
		for (int i = 0; i < tableRows.getLength(); ++i) {
			Node child = tableRows.item(i);
			// Sibling rows are matched by the tr's own node name, and each one except tr itself is
			// merged into the value sets by checkRow.
			if (child.getNodeName().equalsIgnoreCase(tr.getNodeName())) {
				count++;
				if (child == tr) {
					index = count;
					// do not check this row -- we already have its values
					continue;
				}
				checkRow(columnValues, child);
				if (columnValues.size() > 1) {
					long distinctValues = columnValues.stream().distinct().count();
					// Fewer than two distinct entries, for example when every column has become
					// null through duplicates, means there is no usable key, so the loop stops
					// early.
					if (distinctValues < 2) {
						// table does not have unique value in columns
						return null;
					}
				}
			}
		}
		// Null when tr was not found among its parent's children.
		if (index < 0) {
			return null;
		}

		// Choose the first column with unique values whose cell
		// has single-line content.
		List<Set<String>> val = columnValues.stream().filter(q -> q != null).collect(Collectors.toList());
		while (!val.isEmpty()) {
			int colIndex = columnValues.indexOf(val.get(0));
			String keyValue = cellValues.get(colIndex);
			// The key must have content and no line break; the (?s) pattern matches any text
			// containing one. Example: with cells "A1", skipped, "B" and column 1 unique across
			// rows, the result is column 1 with value "A1".
			if (StringUtil.hasContent(keyValue) && !keyValue.matches("(?s).*?\\R.*")) {
				return new CellLocation(colIndex + 1, cellValues.get(colIndex));
			}
			val.remove(0);
		}
		return null;
	}

	/**
	 * Adds each acceptable trimmed td value of a row to its column's set. A repeated value nulls
	 * the set, which removes that column from the key search for good. Columns past the key row's
	 * width are ignored.
	 */
	private static void checkRow(List<Set<String>> cellValues, Node row) {
		NodeList rowValues = row.getChildNodes();
		int colIndex = -1;
		for (int i = 0; i < rowValues.getLength(); ++i) {
			Node child = rowValues.item(i);
			if (NL_TD.equalsIgnoreCase(child.getNodeName())) {
				++colIndex;
				String val = child.getTextContent().trim();
				if (!isAcceptable(val)) {
					continue;
				}
				if (colIndex < cellValues.size() && cellValues.get(colIndex) != null) {
					if (!cellValues.get(colIndex).add(val)) {
						cellValues.set(colIndex, null);
					}
				}
			}
		}
	}

	/**
	 * Returns the untrimmed text of the row's first th, or null if it has none.
	 */
	private String getRowName(Node tr) {
		NodeList nodes = tr.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node child = nodes.item(i);
			if (NL_TH.equalsIgnoreCase(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Returns the text of the index-th th (1-based) in the table's first row. That row is taken
	 * from the first tbody, thead or tfoot child, or else from the table itself. It yields null
	 * when there is no table ancestor, when there are too few th cells, when index is below 1, or
	 * when the matching th has a colspan attribute.
	 */
	private String getColumnName(Node tr, int index) {
		Node table = tr.getParentNode();
		while (table != null && !NL_TABLE.equalsIgnoreCase(table.getNodeName())) {
			table = table.getParentNode();
		}
		if (table == null) {
			return null;
		}
		Node body = table;
		NodeList nodes = table.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node child = nodes.item(i);
			if (NL_TBODY.equalsIgnoreCase(child.getNodeName()) ||
					NL_THEAD.equalsIgnoreCase(child.getNodeName()) ||
					NL_TFOOT.equalsIgnoreCase(child.getNodeName())) {
				body = child;
				break;
			}
		}
		// Without any tr, the th cells are looked for among the body's own children.
		Node firstRow = body;
		nodes = body.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node child = nodes.item(i);
			if (NL_TR.equalsIgnoreCase(child.getNodeName())) {
				firstRow = child;
				break;
			}
		}
		nodes = firstRow.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			if (NL_TH.equalsIgnoreCase(nodes.item(i).getNodeName())) {
				index--;
				if (index == 0) {
					NamedNodeMap attributes = nodes.item(i).getAttributes();
					return attributes.getNamedItem(NL_COLSPAN) == null ? nodes.item(i).getTextContent() : null;
				}
			}
		}
		return null;
	}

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
	 * Node to full locator, reused when later walks pass through the node.
	 */
	private final Map<Node, CompoundLocator> storedLocators = new HashMap<>();
	/**
	 * Node to head locator, looked up by parent during a walk.
	 */
	private final Map<Node, CompoundLocator> possibleLocators = new HashMap<>();

	private final static String NL_TH = "th";
	private final static String NL_TR = "tr";
	private final static String NL_TD = "td";
	private final static String NL_TABLE = "table";
	private final static String NL_THEAD = "thead";
	private final static String NL_TFOOT = "tfoot";
	private final static String NL_TBODY = "tbody";
	private final static String NL_COLSPAN = "colspan";
	/**
	 * Tags that mark the walk as inside a table and that, as a parent, postpone the uniqueness
	 * check; matched against lowercased names.
	 */
	private static final Set<String> TAGS_TO_CONTINUE = new HashSet<>(Arrays.asList(
			"table", "thead", "tbody", "tfoot", "tr", "td", "th", "caption", "colgroup", "col"));

	/**
	 * A key cell: its 1-based td column number and its trimmed text.
	 */
	private static class CellLocation {
		/**
		 * @param columnIndex the column index
		 * @param value the column value
		 */
		public CellLocation(int columnIndex, String value) {
			this.column = columnIndex;
			this.value = value;
		}

		public int getColumn() {
			return column;
		}

		public String getValue() {
			return value;
		}

		private final int column;
		private final String value;
	}
}
