package com.ellelia.xtest.common.ui.tree;

import com.ellelia.xtest.common.ui.IExpansionListener;
import com.ellelia.xtest.common.ui.IKeyListener;
import com.ellelia.xtest.common.ui.IMouseListener;
import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;

/**
 * Interface for tree model control.
 */
public interface ITreeViewer {

  /** Indicates all levels of the tree. */
  static final int ALL_LEVELS = -1;

  /**
   * Gets the input element of instance of {@code ITreeView}.
   * @return the input element of the viewer
   */
  public Object getInput();

  /**
   * Sets the input of viewer.
   * @param input the input of this viewer, or {@code null} if none
   */
  public void setInput( Object input );

  /**
   * Gets the content provider for viewer.
   * @return the content provider, or {@code null} if this viewer does not have a content provider
   */
  public ITreeContentProvider getContentProvider();

  /**
   * Sets the content provider for this viewer.
   * @param provider the content provider
   */
  public void setContentProvider( ITreeContentProvider provider );

  /**
   * Gets the sorter for viewer.
   * @return the viewer sorter or {@code null} if none or tree sorter does not have a content
   * provider
   */
  public ITreeSorter getSorter();

  /**
   * Sets the sorter for viewer.
   * @param sorter the sorter to use to sort this viewer
   */
  public void setSorter( ITreeSorter sorter );

  /**
   * Adds the given filter to this viewer, and triggers refiltering and resorting of the elements. 
   * @param filter a tree element filter
   */
  public void addFilter( ITreeFilter filter );

  /**
   * Returns the filters of this viewer.
   * @return the viewer filters
   */
  public ITreeFilter[] getFilters();

  /**
   * Returns the viewer's label provider, if any.
   * @return the label provider, or {@code null} if none
   */
  public ILabelProvider getLabelProvider();

  /**
   * Sets the viewer's label provider.
   * @param provider the label provider, or {@code null} if there is none
   */
  public void setLabelProvider( ILabelProvider provider );

  /**
   * Updates nodes of tree viewer.
   * @param nodes tree nodes to update
   */
  public void nodesChanged( Object... nodes );

  /**
   * Returns the selection in viewer.
   * @return selection in viewer
   */
  public Object[] getSelection();

  /**
   * Selects given elements in viewer.
   * @param elements element to select in viewer
   * @return tree has been selected
   */
  public boolean setSelection( Object[] elements );

  /**
   * Reveals given element in viewer.
   * @param element element to reveal
   */
  public void reveal( Object element );

  /**
   * Selects given elements in viewer and reveals it.
   * @param elements elements to select
   * @param revealNeeded whether to reveal set elements.
   * @return true if tree element set successfully
   */
  public boolean setSelection( Object[] elements, boolean revealNeeded );

  /**
   * Checks if given element in viewer is expanded.
   * @param element element to revealed
   * @return true if element in viewer is expanded
   */
  public boolean isExpanded( Object element );

  /**
   * Gets expanded tree element list.
   * @return expanded tree element list
   */
  public Object[] getExpandedElements();

  /**
   * Expands given tree element list.
   * @param elements tree element list to expands
   */
  public void expandElements( Object[] elements );
  
  /**
   * Expands given tree element.
   * @param element tree element to expand
   */
  public void expand( Object element );

  /**
   * Expand viewer tree until to fork node.
   * @param element element to expand from
   */
  public void expandTillFork( Object element );

  /**
   * Collapses given tree element.
   * @param element tree element to collapse
   */
  public boolean collapse( Object element );
  
  /**
   * Expands given tree element to given level.
   * @param element tree element to expand
   * @param level expand level
   */
  public void expandToLevel( Object element, int level );

  /**
   * Expands whole tree to given level.
   * @param level expand level
   */
  public void expandToLevel( int level );

  /**
   * Collapses given tree element to given level.
   * @param element tree element to collapse
   * @param level collapse level
   */
  public boolean collapseToLevel( Object element, int level );
  
  /**
   * Expands all tree elements.
   */
  public void expandAll();
  
  /**
   * Collapses all tree elements.
   */
  public void collapseAll();
  
  /**
   * Refreshes tree viewer.
   */
  public void refresh();

  /**
   * Refreshes given tree element.
   * @param element tree element to refresh.
   */
  public void refresh( Object element );

  /**
   * Adds tree expansion listener.
   * @param expansionListener expansion listener to add
   */
  public void addExpansionListener( IExpansionListener expansionListener );

  /**
   * Removes tree expansion listener.
   * @param expansionListener expansion listener to remove
   */
  public void removeExpansionListener( IExpansionListener expansionListener );

  /**
   * Add selection listener.
   * @param listener tree viewer selection listener
   */
  public void addSelectionListener( ISelectionChangedListener listener );

  /**
   * Removes selection listener.
   * @param listener tree viewer selection listener
   */
  public void removeSelectionListener( ISelectionChangedListener listener );

  /**
   * Adds key listener to tree viewer.
   * @param listener key listener to add
   */
  public void addKeyListener( IKeyListener listener );

  /**
   * Removes key listener from tree viewer.
   * @param listener key listener to remove
   */
  public void removeKeyListener( IKeyListener listener );

  /**
   * Adds mouse listener to viewer.
   * @param listener mouse listener
   */
  public void addMouseListener( IMouseListener listener );

  /**
   * Removes mouse listener from viewer.
   * @param listener mouse listener
   */
  public void removeMouseListener( IMouseListener listener );

  /**
   * Try to grab focus for viewer.
   */
  public void tryToGrabFocus();

  /**
   * Checks if swt tree control is disposed.
   * @return true if swt tree control is disposed
   */
  public boolean isDisposed();

}
