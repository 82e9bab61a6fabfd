package com.ellelia.xtest.common.ui.selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A selection of elements, in their order.
 */
public class Selection implements ISelection {

  private final List<Object> _elements;

  /** An empty selection. */
  public Selection() {
    // Every list held is read-only, so getSelectedElements can hand out the field itself.
    _elements = Collections.emptyList();
  }

  /** A selection of one element. */
  public Selection( Object element ) {
    // A null element gives a one-element selection holding null, not an empty one.
    _elements = Collections.singletonList( element );
  }

  public Selection( Object[] aElements ) {
    // Copied, so later changes to the array do not reach the selection. A null array gives an
    // empty selection.
    _elements = aElements == null ? Collections.emptyList() : Collections.unmodifiableList( new ArrayList<Object>( Arrays.asList( aElements ) ) );
  }

  public Selection( List<?> elements ) {
    _elements = elements == null ? Collections.emptyList() : Collections.unmodifiableList( new ArrayList<Object>( elements ) );
  }

  @Override
  public List<Object> getSelectedElements() {
    return _elements;
  }

  @Override
  public Object[] getSelectedElementsArray() {
    // Each call returns a new array.
    return _elements.toArray();
  }

  @Override
  public boolean isEmpty() {
    return _elements.isEmpty();
  }

  @Override
  public String toString() {
    return _elements.toString();
  }
}
