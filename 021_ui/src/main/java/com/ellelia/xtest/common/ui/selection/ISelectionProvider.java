/*
 * Declares a source of ISelection values that can be set, read and watched by registered
 * listeners.
 */
package com.ellelia.xtest.common.ui.selection;

public interface ISelectionProvider {
  void addSelectionChangedListener(ISelectionChangedListener listener);

  void setSelection(ISelection selection);

  ISelection getSelection();

  void removeSelectionChangedListener(ISelectionChangedListener listener);
}
