package com.ellelia.xtest.common.ui.selection;

import java.util.List;

/**
 * Defines an abstract selection interface.
 */
public interface ISelection {
	/**
	 * Retrieves current selection in list form.
	 */
	List<Object> getSelectedElements();
	/**
	 * Retrieves current selection in array form.
	 */
	Object[] getSelectedElementsArray();
	/**
	 * Checks for empty selection.
	 */
	boolean isEmpty();
}
