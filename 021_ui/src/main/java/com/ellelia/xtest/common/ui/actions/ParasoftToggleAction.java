package com.ellelia.xtest.common.ui.actions;

/**
 * Superclass for Parasoft IToggleActions.
 */
public abstract class ParasoftToggleAction extends ParasoftAction implements IToggleAction {

  private boolean _bChecked = false;

  protected ParasoftToggleAction( boolean bCheckedByDefault ) {
    _bChecked = bCheckedByDefault;
  }

  @Override
  public void run() {
    // Each run inverts the checked state and notifies listeners.
    setCheckedState( !_bChecked );
  }
  
  protected void setCheckedState( boolean bNewState ) {
    // XOR is true only when the state actually flips, so setting the same state again fires no
    // event.
    boolean bIsChange = _bChecked ^ bNewState;
    _bChecked = bNewState;
    if( bIsChange ) {
      if( _bChecked ) {
        firePropertyChange( "checked", Boolean.FALSE, Boolean.TRUE );
      } else {
        firePropertyChange( "checked", Boolean.TRUE, Boolean.FALSE );
      }
    }
  }

  /**
   * Tests whether this action is checked.
   *
   * @return <code>true</code> if the action is checked, <code>false</code> otherwise
   */
  @Override
  public boolean isChecked() {
    return _bChecked;
  }
}
