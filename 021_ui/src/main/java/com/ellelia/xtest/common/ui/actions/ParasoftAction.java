package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ListenerList;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * Superclass for Parasoft's action classes.
 */
public abstract class ParasoftAction implements IAction {

  /**
   * Listeners to notify about changes in the action.
   */
  private final ListenerList _listeners = new ListenerList();

  /**
   * Every action starts enabled, with no label, tooltip, category or images, and is not user
   * configurable.
   */
  private boolean _bEnabled = true;
  private String _sLabel = null;
  private String _sTooltip = null;
  private String _sGroupName = null;
  private IXTestImage _image = null;
  private IXTestImage _disabledImage = null;
  private IXTestImage _hoverImage = null;
  private boolean _bUserConfigurable = false;

  /**
   * Protected constructor.  This action is enabled by default.
   */
  protected ParasoftAction() {}

  /**
   * Adds a listener that will be notified when any of this action's properties
   * change.
   *
   * @param listener
   *        A property listener.
   */
  @Override
  public void addPropertyChangeListener( IActionPropertyChangeListener listener ) {
    // A null listener is logged and ignored rather than thrown, so registration can never fail
    // with an exception.
    if( listener == null ) {
      Logger.getLogger().warn( "Got null listener to add." );
      return;
    }

    synchronized( _listeners ) {
      // Duplicates are refused so that one listener never receives the same event twice.
      if( _listeners.contains( listener ) ) {
        Logger.getLogger().warn( "Listener is already registered for action " + getClass().getSimpleName() );
        return;
      }
      _listeners.add( listener );
    }
  }

  /**
   * Removes the specified property change listener if it is currently one of
   * this action's property listeners.
   *
   * @param listener
   *        The property listener to remove.
   */
  @Override
  public void removePropertyChangeListener( IActionPropertyChangeListener listener ) {
    if( listener == null ) {
      Logger.getLogger().warn( "Got null listener to remove." );
      return;
    }

    synchronized( _listeners ) {
      // Removing a listener that was never registered only logs a warning.
      if( !_listeners.remove( listener ) ) {
        Logger.getLogger().warn( "Listener was not registered." );
      }
    }
  }

  /**
   * Sends an {@link ActionPropertyChangeEvent} to all registered
   * {@link IActionPropertyChangeListener listeners}, if there are any.
   *
   * @param sPropertyName
   *        The name of the property.
   * @param oldValue
   *        The old property value as an object, or <code>null</code>
   * @param newValue
   *        The new property value as an object, or <code>null</code>
   */
  protected void firePropertyChange( final String sPropertyName, Object oldValue, Object newValue ) {
    // Checks for listeners without the lock only to skip building the event; the real delivery
    // takes a snapshot under the lock.
    if( !_listeners.isEmpty() ) {
      firePropertyChange( new ActionPropertyChangeEvent( this, sPropertyName, oldValue, newValue ) );
    }
  }

  /**
   * Sends an {@link ActionPropertyChangeEvent} to all registered
   * {@link IActionPropertyChangeListener listeners}.
   *
   * @param evt
   *        an event object describing the change
   */
  protected void firePropertyChange( final ActionPropertyChangeEvent evt ) {
    // Listeners are called outside the lock on a copied array, so a listener may add or remove
    // listeners while handling an event without deadlock or concurrent modification.
    Object[] aListeners = null;
    synchronized( _listeners ) {
      aListeners = _listeners.getListeners();
    }
    for( Object aListener : aListeners ) {
      ((IActionPropertyChangeListener)aListener).propertyChange( evt );
    }
  }

  /**
   * Set the enablement state of the receiver.
   *
   * @param bEnabled
   *        whether the receiver should be set enabled or disabled
   */
  @Override
  public void setEnabled( boolean bEnabled ) {
    // Fires only on a real change; setting the same value again sends no event.
    if( _bEnabled != bEnabled ) {
      Boolean oldVal = _bEnabled ? Boolean.TRUE : Boolean.FALSE;
      Boolean newVal = bEnabled ? Boolean.TRUE : Boolean.FALSE;
      _bEnabled = bEnabled;
      firePropertyChange( "enabled", oldVal, newVal );
    }
  }

  /**
   * Set the label of the receiver.
   *
   * @param sLabel
   *        the label to set
   */
  @Override
  public void setLabel( String sLabel ) {
    String sOldText = _sLabel;
    _sLabel = sLabel;
    // Both null counts as unchanged; a null to "x" change, or "x" to null, counts as a change.
    boolean bChanged = (sOldText == null) ? (_sLabel != null) : !sOldText.equals( _sLabel );
    if( bChanged ) {
      firePropertyChange( "label", sOldText, _sLabel );
    }
  }

  /**
   * Set the tool tip text for the receiver.
   *
   * @param sTooltip
   *        the tool tip text to set
   */
  @Override
  public void setToolTipText( String sTooltip ) {
    String sOldText = _sTooltip;
    _sTooltip = sTooltip;
    boolean bChanged = (sOldText == null) ? (_sTooltip != null) : !sOldText.equals( _sTooltip );
    if( bChanged ) {
      firePropertyChange( "toolTipText", sOldText, _sTooltip );
    }
  }

  /**
   * Return the Image for the receiver.
   *
   * @return Image
   */
  @Override
  public IXTestImage getImage() {
    return _image;
  }

  /**
   * Return the disabled Image for the receiver.
   *
   * @return Image
   */
  @Override
  public IXTestImage getDisabledImage() {
    return _disabledImage;
  }

  /**
   * Return the hover Image for the receiver.
   *
   * @return Image
   */
  @Override
  public IXTestImage getHoverImage() {
    return _hoverImage;
  }

  /**
   * Sets the image of the action
   *
   * @param image the image to set
   */
  @Override
  public void setImage( IXTestImage image ) {
    // The disabled and hover setters below also fire under the name "image", so listeners cannot
    // tell which of the three images changed.
    if( !UObject.equals( _image, image ) ) {
      IXTestImage oldImage = _image;
      _image = image;
      firePropertyChange( "image", oldImage, _image );
    }
  }
  

  @Override
  public void setDisabledImage( IXTestImage image ) {
    if( !UObject.equals( _disabledImage, image ) ) {
      IXTestImage oldImage = _disabledImage;
      _disabledImage = image;
      firePropertyChange( "image", oldImage, _disabledImage );
    }
  }
  
  @Override
  public void setHoverImage( IXTestImage image ) {
    if( !UObject.equals( _hoverImage, image ) ) {
      IXTestImage oldImage = _hoverImage;
      _hoverImage = image;
      firePropertyChange( "image", oldImage, _hoverImage );
    }
  }

  /**
   * Return the label of the receiver.
   *
   * @return String
   */
  @Override
  public String getLabel() {
    return _sLabel;
  }

  /**
   * Return the tool tip text for the receiver.
   *
   * @return String
   */
  @Override
  public String getToolTipText() {
    return _sTooltip;
  }

  /**
   * Test to see if the receiver is enabled.
   */
  @Override
  public boolean isEnabled() {
    return _bEnabled;
  }

  /**
   * Return the category name of the receiver.
   *
   * @return String
   */
  @Override
  public String getCategoryName() {
    return _sGroupName;
  }

  /**
   * Set the category name of the receiver.
   *
   * @param sGroupName
   */
  @Override
  public void setCategoryName( String sGroupName ) {
    // Category name and the user-configurable flag change without any property event.
    _sGroupName = sGroupName;
  }

  /**
   * Flag to indicate if the action is user configurable.
   */
  @Override
  final public boolean isUserConfigurable() {
    return _bUserConfigurable;
  }

  /**
   * Set the user configureable flag
   */
  @Override
  public void setUserConfigurable( boolean bUserConfigurable ) {
    _bUserConfigurable = bUserConfigurable;
  }

}
