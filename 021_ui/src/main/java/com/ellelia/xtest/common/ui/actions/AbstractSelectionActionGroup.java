package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * A sub-menu of actions that work on the selection: every selection change is handed on to the
 * actions of the group.
 */
public abstract class AbstractSelectionActionGroup implements ISelectionActionGroup {

  /**
   * Never null, because setActions turns null into the empty array. selectionChanged can therefore
   * loop without a check.
   */
  private IMenuItem[] _aActions = IMenuItem.EMPTY;

  private String _sLabel = null;

  private IXTestImage _image = null;

  private String _sCategoryName = null;

  protected AbstractSelectionActionGroup() {
  }

  @Override
  public IMenuItem[] getActions() {
    return _aActions;
  }

  protected void setActions( IMenuItem[] aActions ) {
    _aActions = aActions != null ? aActions : IMenuItem.EMPTY;
  }

  @Override
  public IMenuItem[] getSelectionActions() {
    return getActions();
  }

  @Override
  public void selectionChanged( Object[] aSelectedElements ) {
    // Only the items that listen to selection changes get the new selection; the other items are
    // skipped.
    for( IMenuItem item : _aActions ) {
      if( item instanceof IActionSelectionChangeListener ) {
        ((IActionSelectionChangeListener)item).selectionChanged( aSelectedElements );
      }
    }
  }

  @Override
  public boolean isVisible() {
    return true;
  }

  @Override
  public String getLabel() {
    return _sLabel;
  }

  public void setLabel( String sLabel ) {
    _sLabel = sLabel;
  }

  @Override
  public IXTestImage getImage() {
    return _image;
  }

  public void setImage( IXTestImage image ) {
    _image = image;
  }

  @Override
  public boolean isDynamic() {
    return false;
  }

  @Override
  public boolean isRemoveAllWhenShown() {
    return false;
  }

  @Override
  public boolean isHeavy() {
    return false;
  }

  @Override
  public void setCategoryName( String sCategoryName ) {
    _sCategoryName = sCategoryName;
  }

  @Override
  public String getCategoryName() {
    return _sCategoryName;
  }
}
