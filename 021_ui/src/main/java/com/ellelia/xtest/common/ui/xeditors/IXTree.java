package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.actions.IActionProvider;
import com.ellelia.xtest.common.ui.tree.ITreeViewer;

/**
 * Interface for tree implementations which can contain items that are checked or not, several
 * columns etc.
 *
 */
public interface IXTree<TV extends ITreeViewer> extends IXEditor {

  /**
   * Returns the tree viewer used by this implementation.
   *
   * @return Tree viewer used by this tree.
   */
  public TV getTreeViewer();

  /**
   * Sets loader which loads and stores data of this tree.
   *
   * @param treeLoader Loader.
   */
  public void setLoader( IXTreeLoader treeLoader );

  /**
   * Marks this tree as supporting only one element for selection.
   *
   * @param singleSelectionMode <code>true</code> if only one selected element is allowed.
   */
  public void setSingleSelectionMode( boolean singleSelectionMode );

  /**
   * Marks this tree as expandable when double clicking item in tree.
   *
   * @param expandOnDoubleClick <code>true</code> allows to expand tree when double clicking item.
   */
  public void setExpandOnDoubleClick( boolean expandOnDoubleClick );

  /**
   * Sets provider of actions.
   *
   * @param actionProvider Provides actions for this tree.
   */
  public void setActionProvider( IActionProvider actionProvider );

  /**
   * Interface of loader/storer for tree's data. Each tree has loader/storer which is able to do
   * load/store from data source specific for that tree. Data source doesn't have to be a
   * preference store.
   */
  public interface IXTreeLoader {

    /**
     * Loads data for this tree.
     *
     * @param tree Tree for which data should be loaded.
     * @param defaults <code>true</code> if default data is needed.
     */
    public void load( IXTree< ? > tree, boolean defaults );

    /**
     * Stores the changes of tree items to the specific data store.
     *
     * @param tree Tree for which data should be stored.
     */
    public void store( IXTree< ? > tree );
  }
}
