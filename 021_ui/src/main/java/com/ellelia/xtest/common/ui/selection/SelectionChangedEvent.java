package com.ellelia.xtest.common.ui.selection;

import java.util.List;

/**
 * Implements selection changed event
 */
public class SelectionChangedEvent {
	private Object         _source    = null;
	private ISelection     _selection = null;

	/**
	 * Constructs event object for given event source and given selection.
	 */
	public SelectionChangedEvent( Object source_, ISelection selection_) {
		_source    = source_;
		_selection = selection_;
	}
	
	/**
	 * Constructs event object for given event source and given selection.
	 */
	public SelectionChangedEvent( Object source_, Object[] aSelection_ ) {
		_source    = source_;
		_selection = new Selection( aSelection_ );
	}
	
	/**
	 * Constructs event object for given event source and given selection.
	 */
	public SelectionChangedEvent( Object source_, List<Object> selectionList_ ) {
		_source    = source_;
		_selection = new Selection( selectionList_ );
	}
	
	/**
	 * Returns the event source.
	 */
	public Object getSource() {
		return _source;
	}

	/**
	 * Returns the selection.
	 */
	public ISelection getSelection() {
		return _selection;
	}
}
