package com.ellelia.xtest.common.ui.xeditors;

import java.util.Collection;

/**
 * Base interface for <code>IXContainer</code> and <code>IXTabContainer</code> to have same simple interface without
 * UI implementation elements like add() etc.
 */
public interface IXBaseContainer extends IXEditor, IPreferredSizeChangeListener {

  /**
   * Gets collection of controls that are hold as content in container.
   *
   * @return Collection of controls.
   */
  Collection<IXControl> getControls();

  /**
   * Invoked when changing the children of this container. This method
   * must be followed by a call to <code>endUIOperation</code>.
   */
  void beginUIOperations();

  /**
   * Invoked after changing the children of this container.
   *
   * @see com.ellelia.xtest.common.ui.xeditors.IXBaseContainer#beginUIOperations()
   */
  void endUIOperations();
  
  /**
   * Adds a preferred size listener which will be notified when preferred size of container has changed.
   *
   * @param listener Listener which should be added.
   */
  void addPreferredSizeChangeListener( IPreferredSizeChangeListener listener );

  /**
   * Removes a preferred size change listener.
   *
   * @param listener Listener which should be removed.
   */
  void removePreferredSizeChangeListener( IPreferredSizeChangeListener listener );
}
