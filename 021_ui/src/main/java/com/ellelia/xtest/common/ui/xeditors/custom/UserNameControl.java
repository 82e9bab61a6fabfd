package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.authors.UserNamesFieldEditorComponent;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Field of one user name (an author), offering the authors known in the context; it cannot be
 * left empty while enabled.
 */
public class UserNameControl {

  private final XControlsPage _page;

  private final String _sKey;

  private final String _sLabel;

  private final IParasoftServiceContext _context;

  private IXText _text = null;

  private boolean _bEnabled = true;

  /**
   * @param page page holding the control (its validity is checked again when the state changes)
   * @param sKey preference key of the user name
   * @param sLabel label, the default user label if empty
   * @param context context of the authors preferences
   */
  public UserNameControl( XControlsPage page, String sKey, String sLabel, IParasoftServiceContext context ) {
    _page = page;
    _sKey = sKey;
    // An empty label is replaced by the default user label.
    _sLabel = UString.isEmpty( sLabel ) ? Messages.DEFAULT_USER_LABEL : sLabel;
    _context = context;
  }

  public IXContainer createContainer( IXEditorsFactory factory ) {
    // For example, the key "user" gives the container "user.container".
    IXContainer container = factory.createContainer( _sKey + ".container", null ); //$NON-NLS-1$
    container.setNumberOfColumns( 1 );
    UserNamesFieldEditorComponent component =
      new UserNamesFieldEditorComponent( factory, AuthorsPreferencesUtil.getAuthorsPreferences( _context ) );
    // One user only, and the field may not be left empty.
    component.setMultiUserMode( false );
    component.setAllowEmpty( false );
    // The field exists only from here until dispose; outside that span, updateEnableState does
    // nothing.
    _text = component.createXEditor( _sKey, _sLabel );
    _text.setGrabHorizontalSpace( true );
    container.add( _text );
    return container;
  }

  /**
   * Called once the page's values are loaded.
   */
  public void initialize() {
    // A setEnabled call made before the field existed only stored the flag; this applies it.
    updateEnableState();
  }

  public void dispose() {
    // After dispose, later state changes skip the field.
    _text = null;
  }

  public void setEnabled( boolean bEnabled ) {
    _bEnabled = bEnabled;
    updateEnableState();
  }

  /**
   * Shows the enabled state in the field and checks the page again (a disabled field is not
   * validated).
   */
  public void updateEnableState() {
    if( _text == null ) {
      return;
    }
    // The field is enabled first so that its validity is checked again in the new state, and then
    // the whole page is checked.
    _text.setEnabled( _bEnabled );
    _text.refreshValidState();
    _page.checkIfIsValid();
  }
}
