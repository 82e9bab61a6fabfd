package com.ellelia.xtest.common.ui.table;

/**
 * Base of table label providers.
 */
public abstract class AbstractTableLabelProvider implements ITableLabelProvider {

  /**
   * Redeclared abstract, so every subclass must supply column count, names and cell texts.
   */
  @Override
  public abstract int getColumnCount();

  @Override
  public abstract String getColumnName( int index );

  @Override
  public abstract String getColumnText( Object element, int index );
}
