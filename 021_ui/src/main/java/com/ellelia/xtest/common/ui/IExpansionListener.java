package com.ellelia.xtest.common.ui;

/**
 * A simple listener interface for observing expansion and collapse of elements
 * in a UI such as a table or tree.
 */
public interface IExpansionListener
{
  /**
   * Notifies that an element has been expanded.
   *
   * @param element The expanded element.
   */
  public void elementExpanded( Object element );

  /**
   * Notifies that an element has been collapsed.
   *
   * @param element The collapsed element.
   */
  public void elementCollapsed( Object element );
}
