package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;
import com.ellelia.xtest.common.ui.selection.SelectionChangedEvent;

/**
 * Hands the selection changes of a viewer on to an action provider.
 */
public class ActionProviderSelectionAdapter implements ISelectionChangedListener {

  private final IActionProvider _provider;

  public ActionProviderSelectionAdapter( IActionProvider provider ) {
    _provider = provider;
  }

  @Override
  public void selectionChanged( SelectionChangedEvent event ) {
    // A null selection is handed on as an empty array, so the provider never gets null from here.
    _provider.selectionChanged( event.getSelection() != null ? event.getSelection().getSelectedElementsArray() : new Object[0] );
  }
}
