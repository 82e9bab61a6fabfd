/*
 * Stands in for an IAction that may be supplied later. Until setAction gives it a target, getters
 * return null or false and setters and run do nothing; once a target is set, every call is
 * forwarded to it. The proxy registers itself as the target's property listener and re-fires each
 * change with itself as the source, so its own listeners never see the target directly. Listeners
 * can be added before the target exists; after setAction, the target's current label, tooltip,
 * image and enabled state are announced to them on the Swing event thread.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ListenerList;
import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.ui.images.IXTestImage;

import javax.swing.SwingUtilities;

/**
 * Proxy class that enables concrete action listeners to be bound in any moment before they're
 * fully initialized.
 */
public class ActionProxy implements IAction, IActionPropertyChangeListener{
  
  /**
   * Null until setAction; it is written once, and later calls to setAction keep the first target.
   */
  private IAction                 _action;  
  private final ListenerList _listeners = new ListenerList();
  
  /**
   * Creates a new action proxy.
   */
  public ActionProxy() {}
  
  /**
   * Creates a new action proxy for the given target.
   * @param action the target
   */
  public ActionProxy(IAction action) {
    setAction(action);
  }
  
  /**
   * Synchronized so that two concurrent calls cannot both install a target. The initial events are
   * queued with invokeLater, so listeners added between this call and the runnable's execution
   * still receive them.
   */
  public synchronized void setAction(IAction action) {
    if (_action != null) {
      Logger.getLogger().warn("Action already initialized."); //$NON-NLS-1$
      return;
    }
    _action = action;
    _action.addPropertyChangeListener(this);
    SwingUtilities.invokeLater(new SafeRunnable() {
      @Override
      protected void runImpl() {
        firePropertyChange("label", null, _action.getLabel()); //$NON-NLS-1$
        firePropertyChange("toolTipText", null, _action.getToolTipText()); //$NON-NLS-1$
        firePropertyChange("image", null, _action.getImage()); //$NON-NLS-1$
        // Because Boolean.FALSE is the old value and equal values are skipped, this event fires
        // only when the target is enabled.
        firePropertyChange("enabled", Boolean.FALSE, _action.isEnabled()); //$NON-NLS-1$
      }
    });
  }
  
  private void firePropertyChange(String sPropertyName, Object oldValue, Object newValue) {
    // Events are dropped when nobody is listening, or when the old and new values are equal
    // according to UObject.equals, for example a null label going to null.
    if (_listeners.isEmpty()) {
      return;
    }
    if (!UObject.equals(oldValue, newValue)) {
      firePropertyChange(new ActionPropertyChangeEvent(this, sPropertyName, oldValue, newValue));
    }
  }
  
  protected void firePropertyChange(ActionPropertyChangeEvent event) { 
    Object[] aListeners = null;
    // The listener array is taken under the lock, and the listeners are called outside it.
    synchronized(_listeners) {
      aListeners = _listeners.getListeners();
    }
    for(Object aListener : aListeners) {
      ((IActionPropertyChangeListener)aListener).propertyChange(event);
    }
  }
  
  @Override
  public void propertyChange(ActionPropertyChangeEvent event) {
    // Re-wraps the target's event so that its source is this proxy rather than the target.
    firePropertyChange(new ActionPropertyChangeEvent(this, event.getProperty(), event.getOldValue(),
        event.getNewValue()));
  }
  
  @Override
  public void addPropertyChangeListener(IActionPropertyChangeListener listener) {
    if (listener == null) {
      Logger.getLogger().warn("Got null listener to add."); //$NON-NLS-1$
      return;
    }    
    synchronized(_listeners) {
      // Duplicates are rejected with a warning, so each listener is notified once per event.
      if (_listeners.contains(listener)) {
        Logger.getLogger().warn(
            "Listener is already registered for action " + getClass().getSimpleName()); //$NON-NLS-1$
        return;
      }
      _listeners.add(listener);
    }
  }

  @Override
  public void removePropertyChangeListener(IActionPropertyChangeListener listener) {
    if (listener == null) {
      Logger.getLogger().warn("Got null listener to remove."); //$NON-NLS-1$
      return;
    }
    synchronized(_listeners) {
      // Removing an unknown listener only logs a warning.
      if (!_listeners.remove(listener)) {
        Logger.getLogger().warn("Listener was not registered."); //$NON-NLS-1$
      }
    }
  }
  
  @Override
  public void setCategoryName(String sCategoryName) {
    if (!isInitialized()) {
      return;
    }
    _action.setCategoryName(sCategoryName);
  }

  @Override
  public String getCategoryName() {
    if (!isInitialized()) {
      return null;
    }
    return _action.getCategoryName();
  }

  @Override
  public void setEnabled(boolean bEnabled) { 
    if (!isInitialized()) {
      return;
    }
    _action.setEnabled(bEnabled);
  }

  @Override
  public String getLabel() {    
    if (!isInitialized()) {
      return null;
    }    
    return _action.getLabel();
  }

  @Override
  public void setLabel(String sLabel) {
    if (!isInitialized()) {
      return;
    }
    _action.setLabel(sLabel);
  }

  @Override
  public String getToolTipText() {
    if (!isInitialized()) {
      return null;
    }    
    return _action.getToolTipText();
  }

  @Override
  public void setToolTipText(String sTooltip) {
    if (!isInitialized()) {
      return;
    }
    _action.setToolTipText(sTooltip);
  }

  @Override
  public IXTestImage getImage() {
    if (!isInitialized()) {
      return null;
    }    
    return _action.getImage();
  }

  @Override
  public IXTestImage getDisabledImage() {
    if (!isInitialized()) {
      return null;
    }
    return _action.getDisabledImage();
  }

  @Override
  public IXTestImage getHoverImage() {
    if (!isInitialized()) {
      return null;
    }
    return _action.getHoverImage();
  }

  @Override
  public void setImage(IXTestImage image) {
    if (!isInitialized()) {
      return;
    }
    _action.setImage(image);
  }

  @Override
  public void setDisabledImage(IXTestImage image) {
    if (!isInitialized()) {
      return;
    }
    _action.setDisabledImage(image);
  }

  @Override
  public void setHoverImage(IXTestImage image) {
    if (!isInitialized()) {
      return;
    }
    _action.setHoverImage(image);
  }

  @Override
  public void run() {
    if (!isInitialized()) {
      return;
    }
    _action.run();
  }

  @Override
  public boolean isEnabled() {
    if (!isInitialized()) {
      return false;
    }
    return _action.isEnabled();
  }
  
  /**
   * Returns the raw target, which is null before setAction; unlike the other methods, it does not
   * log.
   */
  public IAction getAction() {
    return _action;
  }
  
  @Override
  public boolean isUserConfigurable() {
    if (!isInitialized()) {
      return false;
    }
    return _action.isUserConfigurable();
  }
  
  @Override
  public void setUserConfigurable(boolean bUserConfigurable) {
    if (!isInitialized()) {
      return;
    }
    _action.setUserConfigurable(bUserConfigurable);
  }

  /**
   * Every forwarding method goes through this check, which logs at debug level on each call made
   * before a target is set.
   */
  private boolean isInitialized() {
    if (_action == null) {
      Logger.getLogger().debug("Action is not initialized yet!");
      return false;
    }
    return true;
  }
}
