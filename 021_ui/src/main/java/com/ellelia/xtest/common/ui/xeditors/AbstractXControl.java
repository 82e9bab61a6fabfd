package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.AccessibleDescription;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the controls of a toolkit backend: keeps the toolkit neutral state of a control; the
 * backend shows it (overriding the setters where the widget must follow at once).
 */
public abstract class AbstractXControl extends AbstractListenerSupportBase implements IXControl {

  /**
   * Kept apart from the property change listeners of the base class, with the same copy-on-write
   * and add-once rules.
   */
  private final CopyOnWriteArrayList<IPreferredSizeChangeListener> _sizeListeners =
    new CopyOnWriteArrayList<IPreferredSizeChangeListener>();

  private String _sId;

  private String _sLabelText;

  private String _sToolTipText = null;

  private String _sHelpContextId = null;

  private boolean _bEnabled = true;

  private boolean _bVisible = true;

  private boolean _bGrabHorizontalSpace = false;

  private boolean _bGrabVerticalSpace = false;

  private AccessibleDescription _accessibleDescription = null;

  private Margin _margin = null;

  /**
   * Alignments start at 0 and are stored as given; their meaning is left to the backend.
   */
  private int _horizontalAlignment = 0;

  private int _verticalAlignment = 0;

  private XColor _background = null;

  /**
   * Both may be null; toString then shows "[null]".
   */
  protected AbstractXControl( String sId, String sLabelText ) {
    _sId = sId;
    _sLabelText = sLabelText;
  }

  @Override
  public String getId() {
    return _sId;
  }

  /**
   * Protected so that only subclasses change the id; AbstractXEditor does so through setId.
   */
  protected void setControlId( String sId ) {
    _sId = sId;
  }

  @Override
  public String getLabelText() {
    return _sLabelText;
  }

  /**
   * Setters here only store the value and fire no events. A backend overrides those its widget
   * must follow at once.
   */
  @Override
  public void setLabelText( String sLabelText ) {
    _sLabelText = sLabelText;
  }

  @Override
  public String getToolTipText() {
    return _sToolTipText;
  }

  @Override
  public void setToolTipText( String sToolTipText ) {
    _sToolTipText = sToolTipText;
  }

  @Override
  public String getHelpContextId() {
    return _sHelpContextId;
  }

  @Override
  public void setHelpContextId( String sContextId ) {
    _sHelpContextId = sContextId;
  }

  @Override
  public boolean isEnabled() {
    return _bEnabled;
  }

  @Override
  public void setEnabled( boolean bNewEnabledState ) {
    _bEnabled = bNewEnabledState;
  }

  @Override
  public void setAccessibleDescription( AccessibleDescription desc ) {
    _accessibleDescription = desc;
  }

  @Override
  public AccessibleDescription getAccessibleDescription() {
    return _accessibleDescription;
  }

  @Override
  public void setGrabHorizontalSpace( boolean grabSpace ) {
    _bGrabHorizontalSpace = grabSpace;
  }

  @Override
  public boolean isGrabHorizontalSpace() {
    return _bGrabHorizontalSpace;
  }

  @Override
  public void setGrabVerticalSpace( boolean grabSpace ) {
    _bGrabVerticalSpace = grabSpace;
  }

  @Override
  public boolean isGrabVerticalSpace() {
    return _bGrabVerticalSpace;
  }

  @Override
  public boolean isVisible() {
    return _bVisible;
  }

  @Override
  public void setVisible( boolean visible ) {
    _bVisible = visible;
  }

  @Override
  public Margin getMargin() {
    return _margin;
  }

  @Override
  public void setMargin( Margin margin ) {
    _margin = margin;
  }

  @Override
  public int getHorizontalAlignment() {
    return _horizontalAlignment;
  }

  @Override
  public int getVerticalAlignment() {
    return _verticalAlignment;
  }

  @Override
  public void setHorizontalAlignment( int alignment ) {
    _horizontalAlignment = alignment;
  }

  @Override
  public void setVerticalAlignment( int alignment ) {
    _verticalAlignment = alignment;
  }

  @Override
  public void setBackground( XColor color ) {
    _background = color;
  }

  public XColor getBackground() {
    return _background;
  }

  /**
   * Each listener is added once. They are told only through firePreferredSizeChanged, which no
   * setter here calls.
   */
  public void addPreferredSizeChangeListener( IPreferredSizeChangeListener listener ) {
    _sizeListeners.addIfAbsent( listener );
  }

  public void removePreferredSizeChangeListener( IPreferredSizeChangeListener listener ) {
    _sizeListeners.remove( listener );
  }

  /**
   * Tells the size listeners (the parent containers) that the preferred size changed.
   */
  protected void firePreferredSizeChanged() {
    for( IPreferredSizeChangeListener listener : _sizeListeners ) {
      // The control is passed in, so one listener can serve several controls. An exception stops
      // the later listeners.
      listener.preferredSizeChanged( this );
    }
  }

  @Override
  public String toString() {
    // Shows the current id, which setControlId may change.
    return getClass().getSimpleName() + "[" + _sId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
