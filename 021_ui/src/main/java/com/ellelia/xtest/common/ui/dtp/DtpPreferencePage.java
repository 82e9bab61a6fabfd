package com.ellelia.xtest.common.ui.dtp;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.ui.ICommonUIConstants;
import com.ellelia.xtest.common.ui.PortNumberStringValidator;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.preferences.IPreferencePageUI;
import com.ellelia.xtest.common.ui.preferences.PreferencePage;
import com.ellelia.xtest.common.ui.xeditors.ICustomEditorLoader;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.UnsupportedEncodingException;

/**
 * Preference page of the report server: server, port, context path, user, password and project,
 * a connection test and a summary of the licenses that depend on the server.
 */
public class DtpPreferencePage extends PreferencePage {

  private static final String PASSWORD_KEY = "dtp.password"; //$NON-NLS-1$

  private final IParasoftServiceContext _context;

  private DtpServicesSummary _summary = null;

  private IXText _serverText = null;

  private IXText _portText = null;

  private IXText _userText = null;

  private IXText _passwordText = null;

  public DtpPreferencePage( IPreferencePageUI preferencePageUI ) {
    this( UIServiceContext.get(), preferencePageUI );
  }

  public DtpPreferencePage( IParasoftServiceContext context, IPreferencePageUI preferencePageUI ) {
    super( PreferencesServiceUtil.getPreferences( IDtpPreferences.class, context ), preferencePageUI );
    _context = context;
  }

  @Override
  public String getPageId() {
    return ICommonUIConstants.DTP_PREFERENCE_PAGE_ID;
  }

  @Override
  public void addAllControls() {
    IXContainer settings = _xEditorsFactory.createContainer( "dtp.settings.container", Messages.SETTINGS_GROUP ); //$NON-NLS-1$
    settings.setNumberOfColumns( 1 );

    _serverText = _xEditorsFactory.createText( "dtp.server", Messages.SERVER_LABEL ); //$NON-NLS-1$
    _serverText.setTrimValue( true );
    settings.add( _serverText );

    _portText = _xEditorsFactory.createText( "dtp.port", Messages.PORT_LABEL ); //$NON-NLS-1$
    _portText.setTrimValue( true );
    _portText.setValidator( new PortNumberStringValidator( _portText, 1 ) );
    settings.add( _portText );

    IXText contextPath = _xEditorsFactory.createText( "dtp.context.path", Messages.CONTEXT_PATH_LABEL ); //$NON-NLS-1$
    contextPath.setTrimValue( true );
    settings.add( contextPath );

    _userText = _xEditorsFactory.createText( "dtp.user", Messages.USER_LABEL ); //$NON-NLS-1$
    _userText.setTrimValue( true );
    settings.add( _userText );

    _passwordText = _xEditorsFactory.createPassword( PASSWORD_KEY, Messages.PASSWORD_LABEL );
    _passwordText.setCustomLoader( new PasswordLoader( _passwordText ) );
    settings.add( _passwordText );

    IXText project = _xEditorsFactory.createText( "dtp.project", Messages.PROJECT_LABEL ); //$NON-NLS-1$
    project.setTrimValue( true );
    settings.add( project );

    IXButton testButton = _xEditorsFactory.createButton( "dtp.test.connection", Messages.TEST_CONNECTION_BUTTON ); //$NON-NLS-1$
    testButton.registerButtonListener( new IXButtonListener() {
      @Override
      public String changePressed() {
        new DtpConnectionTester( _serverText.getValue(), _portText.getValue(), contextPath.getValue(),
                                 _userText.getValue(), _passwordText.getValue() ).doTest();
        return null;
      }
    } );
    settings.add( testButton );
    addControl( settings );

    _summary = new DtpServicesSummary( this, _context );
    addControl( _summary.addSummaryContainer( true ) );
  }

  @Override
  public void applyIsPressed() {
    super.applyIsPressed();
    if( _summary != null ) {
      _summary.dtpSettingsChanged();
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    if( _summary != null ) {
      _summary.dispose();
    }
  }

  /**
   * Keeps the password encrypted in the store.
   */
  private static final class PasswordLoader implements ICustomEditorLoader {

    private final IXText _text;

    PasswordLoader( IXText text ) {
      _text = text;
    }

    @Override
    public void load( IParasoftPreferenceStore store ) {
      _text.setValue( decrypt( store.getString( PASSWORD_KEY ) ) );
    }

    @Override
    public void loadDefault( IParasoftPreferenceStore store ) {
      _text.setValue( decrypt( store.getDefaultString( PASSWORD_KEY ) ) );
    }

    @Override
    public void store( IParasoftPreferenceStore store ) {
      String sPassword = _text.getValue();
      store.setValue( PASSWORD_KEY, sPassword == null || sPassword.length() == 0 ? "" : CryptUtil.encryptPassword( sPassword ) ); //$NON-NLS-1$
    }

    private static String decrypt( String sValue ) {
      if( sValue != null && CryptUtil.isEncrypted( sValue ) ) {
        try {
          return CryptUtil.decryptPassword( sValue );
        } catch( UnsupportedEncodingException e ) {
          Logger.getLogger().error( e );
        }
      }
      return sValue;
    }
  }
}
