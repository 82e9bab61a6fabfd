package com.ellelia.xtest.common.ui.selection;

/**
 * Defines interface for selection changed listeners.
 */
public interface ISelectionChangedListener {
	/**
	 * Notifies about new selection.
	 */
	void selectionChanged( SelectionChangedEvent e_ );
}
