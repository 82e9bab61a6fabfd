package com.ellelia.xtest.common.ui.table;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of table models: keeps the model listeners.
 * @param <T> type of the rows
 */
public abstract class AbstractTableModel<T> implements ITableModel<T> {

  /**
   * Each listener is kept only once. Copy-on-write lets a listener unregister during refresh.
   */
  private final CopyOnWriteArrayList<ITableModelListener> _listeners = new CopyOnWriteArrayList<ITableModelListener>();

  @Override
  public void refresh() {
    for( ITableModelListener listener : _listeners ) {
      // Nothing is caught, so an exception from one listener stops the later ones.
      listener.modelChanged( this );
    }
  }

  @Override
  public void addModelListener( ITableModelListener listener ) {
    _listeners.addIfAbsent( listener );
  }

  @Override
  public void removeModelListener( ITableModelListener listener ) {
    _listeners.remove( listener );
  }
}
