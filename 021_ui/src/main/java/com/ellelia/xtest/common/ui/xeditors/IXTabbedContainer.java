package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.selection.ISelectionChangedListener;

/**
 * Container with tabs. Each tab can hold new container.
 *
 */
public interface IXTabbedContainer extends IXBaseContainer {

  /**
   * Adds a new tab to this tabbed container.
   *
   * @param tabContent Container in tab.
   * @param tabLabel Label for the tab.
   * @param tabImage Image for the tab.
   */
  public void addTab( IXBaseContainer tabContent, String tabLabel, IXTestImage tabImage );

  /**
   * Gets selected tab index.
   *
   * @return Current selection of tabs or -1 if no tab is selected.
   */
  public int getSelected();

  /**
   * Sets currently selected tab.
   *
   * @param selectedTabIndex The selection of tabs.
   */
  public void setSelected( int selectedTabIndex );

  /**
   * Sets different image for the tab. 
   * 
   * @param index The index of the tab that should be modified with new image.
   * @param img The image that should be set for this tab.
   */
  public void setImage( int index, IXTestImage img );

  /**
   * Adds listener for changes in selection.
   * 
   * @param listener Listener which should be added.
   */
  public void addSelectionListener( ISelectionChangedListener listener );

  /**
   * Removes listener for changes in selection.
   * 
   * @param listener Listener which should be removed.
   */
  public void removeSelectionListener( ISelectionChangedListener listener );
}
