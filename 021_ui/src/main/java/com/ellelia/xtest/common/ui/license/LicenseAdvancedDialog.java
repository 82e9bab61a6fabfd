/*
 * Builds a modal dialog where the user picks how licenses are reached over the network: through
 * DTP, or through another server given by URL with optional authentication. addAllControls lays
 * out a two-item radio group, then an indented container with the URL field, an auth checkbox, a
 * page book that switches between user/password fields and an OIDC notice, and a test button. The
 * inner Fields class holds those controls and sets their enabled state and values for the chosen
 * mode. Mode and OIDC state are read from preferences on load, and listeners on the radio and
 * checkboxes re-apply the rules and end with checkIfIsValid. Pressing OK runs the base handling
 * and then calls propertyChange on the page passed to show.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.common.ui.application.IPreferenceUIFactory;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IDialogUI;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.dtp.DtpConnectionTester;
import com.ellelia.xtest.common.ui.oidc.IOidcUIService;
import com.ellelia.xtest.common.ui.oidc.OidcUIUtil;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXPageBookContainer;
import com.ellelia.xtest.common.ui.xeditors.IXRadioButton;
import com.ellelia.xtest.common.ui.xeditors.IXRadioGroup;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.LayoutOptions;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.common.ui.xeditors.NonEmptyStringValidator;
import com.ellelia.xtest.common.ui.xeditors.URLValidator;
import com.ellelia.xtest.common.ui.xeditors.XEditorUtil;
import com.ellelia.xtest.common.ui.xeditors.page.XControlsPage;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.lic.client.LicenseVersion;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

class LicenseAdvancedDialog extends XDialogPage {

  /**
   * Set only by addAllControls; customLoad and okIsPressed paths dereference it, so addAllControls
   * must run before customLoad.
   */
  private Fields _fields;
  /**
   * Static, so it holds the page from the latest show call and is shared by every instance;
   * okIsPressed notifies whichever page was set last.
   */
  private static XControlsPage _parentPage;
  /**
   * Ids of the two page-book pages; reload picks one by id depending only on whether OIDC is
   * enabled.
   */
  private static final String PAGEBOOK_CREDENTIALS = "auth-credentials";
  private static final String PAGEBOOK_OIDC = "auth-oidc";

  public LicenseAdvancedDialog( IDialogUI dialog, LicenseDefinitionStorage storage ) {
    super( storage.getDataStore(), dialog, UUIApplication.get().getXEditorsFactory() );
  }

  /**
   * The parent page is stored before the dialog is built, because okIsPressed reads it. The page
   * object is returned only after dialog.open() returns.
   */
  public static LicenseAdvancedDialog show( LicenseDefinitionStorage storage, XControlsPage page ) {
    _parentPage = page;
    IPreferenceUIFactory preferenceUiFactory = UUIApplication.get().getPreferenceUIFactory();
    IDialogUI dialog = preferenceUiFactory.createDialogUI();
    dialog.setModal( true );
    dialog.setInitialSize( 450, 360 );
    dialog.setTitle( Messages.ADVANCED_SETTINGS_TITLE );
    LicenseAdvancedDialog licenseAdvancedDialog = new LicenseAdvancedDialog( dialog, storage );
    dialog.open();
    return licenseAdvancedDialog;
  }


  @Override
  public void addAllControls() {
    // createFields receives the group so Fields can read and set the selection later.
    IXRadioGroup licenseRadio = addLicenseRadio();
    _fields = createFields( licenseRadio );
    // This placeholder grabs vertical space below the controls, so extra dialog height goes there
    // rather than between fields.
    IXControl bottomPlaceHolder = XEditorUtil.createPlaceHolder( _xEditorsFactory, true );
    bottomPlaceHolder.setGrabVerticalSpace( true );
    addControl( bottomPlaceHolder );

    // The mode comes from saved network preferences, not from the radio, because initListeners
    // sets the radio from this value.
    LicenseNetworkAdvancedPreferences licensePreferences = new LicenseNetworkAdvancedPreferences(UIServiceContext.get());
    ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType type = licensePreferences.getType();
    boolean oidcEnabled = OidcPreferences.get(UIServiceContext.get()).isEnabled();
    // initListeners runs first so the radio already matches the stored type when reload applies
    // that type's field states.
    _fields.initListeners( type );
    _fields.reload( type, oidcEnabled );
  }


  @Override
  protected void customLoad() {
    // After the base load, reload re-derives the mode from preferences and overrides field values;
    // for example, in DTP mode the URL is cleared and disabled again.
    super.customLoad();

    LicenseNetworkAdvancedPreferences licensePreferences = new LicenseNetworkAdvancedPreferences(UIServiceContext.get());
    ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType type = licensePreferences.getType();
    boolean oidcEnabled = OidcPreferences.get(UIServiceContext.get()).isEnabled();
    _fields.reload( type, oidcEnabled );
  }


  @Override
  public void okIsPressed() {
    super.okIsPressed();
    // Null property name and value are passed to tell the parent page that settings changed.
    _parentPage.propertyChange( null, null );
  }


  private IXRadioGroup addLicenseRadio() {
    // Item values are the strings "false" (DTP) and "true" (another server) for the property
    // license.network.use.specified.server. Fields.getType and initRadio treat index 0 as DTP, so
    // this order matters.
    EditorItem[] radioItems = new EditorItem[]{
        new EditorItem( Boolean.FALSE.toString(), Messages.ADVANCED_USE_DTP ),
        new EditorItem( Boolean.TRUE.toString(), Messages.ADVANCED_USE_OTHER ),
    };
    IXRadioGroup licenseNetworkRadio = _xEditorsFactory.createRadioGroup( "license.network.use.specified.server", radioItems );
    IXRadioButton[] radioEditors = licenseNetworkRadio.getRadioButtons();
    // The buttons are added to the page one by one, not the group as a single control.
    for( IXRadioButton item : radioEditors ) {
      addControl( item );
    }
    return licenseNetworkRadio;
  }

  private Fields createFields( IXRadioGroup licenseRadio ) {
    IXContainer container = _xEditorsFactory.createContainer( "", "" );
    container.setMargin( new Margin( 0, 16 ) );
    container.setColumnsEqualWidth( false );
    // The URL field gets no non-empty validator; URLValidator carries both an error message and an
    // HTTP-protocol warning message.
    IXText url = createAndAddURLField( Messages.ADVANCED_URL, "license.network.url", container, Messages.ADVANCED_URL_VALIDATION_MSG, Messages.ADVANCED_URL_HTTP_PROTOCOL_WARNING_MSG );
    IXCheckBox useAuth = _xEditorsFactory.createCheckBox( "license.network.auth.enabled", Messages.ADVANCED_ENABLE_AUTH );
    useAuth.setMargin( new Margin( 8, 0 ) );
    useAuth.setGrabHorizontalSpace(true);
    container.add( useAuth );

    // Holds two pages identified by PAGEBOOK_CREDENTIALS and PAGEBOOK_OIDC; only the one selected
    // by reload is shown.
    IXPageBookContainer authPageBook = _xEditorsFactory.createPageBookContainer( "" );
    IXContainer authNormal = _xEditorsFactory.createContainer( PAGEBOOK_CREDENTIALS, null );
    authNormal.setNumberOfColumns( 2 );
    authNormal.setColumnsEqualWidth( false );
    IXText user = createAndAddTextField(Messages.ADVANCED_USER, "license.network.user", authNormal, Messages.ADVANCED_USER_VALIDATION_MSG);
    // Shares a row with the user field in the two-column container; when checked,
    // defaultNameValueChanged fills the user field from the general user name.
    IXCheckBox defaultName = createAndAddCheckbox(Messages.ADVANCED_DEFAULT, "_license_user_default", authNormal, false);
    // Password input with a non-empty validator, grabbing horizontal space.
    IXText pass = createAndAddTextField( Messages.ADVANCED_PASSWORD, "license.network.password", authNormal, true, Messages.ADVANCED_PASSWORD_VALIDATION_MSG, true );
    authPageBook.addPage( authNormal );

    IXContainer authOidc = _xEditorsFactory.createContainer( PAGEBOOK_OIDC, null );
    authOidc.setLayoutOptions( new LayoutOptions( 5, 5 ) );
    IXLabel oidcAuthLabel = _xEditorsFactory.createLabel( "", Messages.ADVANCED_AUTHENTICATION_BY_OIDC );
    authOidc.add( oidcAuthLabel );
    authOidc.add( _xEditorsFactory.createPlaceHolder() );
    authPageBook.addPage( authOidc );

    container.add( authPageBook );

    IXContainer validateConatiner = _xEditorsFactory.createContainer( "validate-conatiner", null );
    validateConatiner.setGrabHorizontalSpace( false );
    validateConatiner.setHorizontalAlignment( 2 );

    // The button receives the controls themselves, not their values, so a test reads whatever is
    // entered at click time.
    IXButton test = createTestButton(url, user, pass, useAuth);
    validateConatiner.add( test );
    container.add( XEditorUtil.createPlaceHolder( _xEditorsFactory, true ) );
    container.add( validateConatiner );

    addControl( container );
    return new Fields( licenseRadio, url, useAuth, user, defaultName, pass, test, authPageBook, oidcAuthLabel );
  }

  private IXButton createTestButton(final IXText url, final IXText user, final IXText pass, final IXCheckBox useAuth) {
    IXButton testButton = _xEditorsFactory.createButton( "_license_test_connection", Messages.ADVANCED_TEST_BUTTON );
    testButton.registerButtonListener( new IXButtonListener() {

      // Returns null on every path. Without an OIDC UI service the click does nothing; otherwise
      // the test runs inside updateTokenAndCall with its three boolean arguments all false.
      public String changePressed() {
        IOidcUIService service = OidcUIUtil.getOidcUIService();
        if (service == null) {
          return null;
        }
        service.updateTokenAndCall(false, new Runnable() {
          @Override
          public void run() {
            // With license V2 the license server tester always gets URL, user and password,
            // whatever useAuth says. Otherwise a checked auth box selects the DTP tester with
            // credentials, and an unchecked one the URL-only license tester.
            if (LicenseVersion.isLicenseV2()) {
              LicenseServerTester licenseTester = new LicenseServerTester( url.getValue(), user.getValue(), pass.getValue());
              licenseTester.doTest();
            } else {
              if( useAuth.getValue() ) {
                DtpConnectionTester connectionTester = new DtpConnectionTester( url.getValue(), user.getValue(), pass.getValue(), true );
                connectionTester.doTest();
              } else {
                LicenseServerTester licenseTester = new LicenseServerTester( url.getValue() );
                licenseTester.doTest();
              }
            }


          }
        }, false, false);

        return null;
      }
    } );
    testButton.setHorizontalAlignment( 2 );
    testButton.setVerticalAlignment( 2 );
    return testButton;
  }

  /**
   * Plain text field that grabs horizontal space; it is non-empty-validated only when
   * validationMsg is not null.
   */
  private IXText createAndAddTextField( String label, String propertyKey, IXContainer dest, String validationMsg ) {
    return createAndAddTextField( label, propertyKey, dest, false, validationMsg, true );
  }

  /**
   * A null validationMsg skips the NonEmptyStringValidator; createAndAddURLField relies on that to
   * install its own URLValidator. Values are always trimmed.
   */
  private IXText createAndAddTextField( String label, String propertyKey, IXContainer dest, boolean isPassword, String validationMsg, boolean grabHorizontal ) {
    IXText text = isPassword ? _xEditorsFactory.createPassword( propertyKey, label ) : _xEditorsFactory.createText( propertyKey, label );
    text.setGrabHorizontalSpace( grabHorizontal );
    if( validationMsg != null ) {
      text.setValidator( new NonEmptyStringValidator( validationMsg, text ) );
      text.setValidateStrategy( 0 );
    }
    text.setTrimValue( true );
    dest.add( text );
    return text;
  }

  private IXText createAndAddURLField( String label, String propertyKey, IXContainer container, String validationErrorMsg, String validationWarningMsg ) {
    // Passing null as message leaves the field without a non-empty validator before URLValidator
    // is set.
    IXText url = createAndAddTextField( label, propertyKey, container, false, null, true );
    url.setValidator( new URLValidator( url, validationErrorMsg, validationWarningMsg ) );
    url.setValidateStrategy( 0 );
    url.setTrimValue( true );
    return url;
  }

  private IXCheckBox createAndAddCheckbox( String label, String propertyKey, IXContainer dest, boolean grabHorizontal ) {
    IXCheckBox checkbox = _xEditorsFactory.createCheckBox( propertyKey, label );
    checkbox.setGrabHorizontalSpace( grabHorizontal );
    dest.add( checkbox );
    return checkbox;
  }


  /**
   * Used when a field does not apply to the mode, e.g. the URL in DTP mode, which becomes disabled
   * and null.
   */
  private static void disableAndSetValue( IXText field, String value ) {
    field.setEnabled( false );
    field.setValue( value );
  }

  /**
   * Re-reads the stored string under the control's id, discarding whatever was shown while it was
   * disabled.
   */
  private static void enableAndRestoreValue( IXText field ) {
    field.setEnabled( true );
    field.setValue( field.getPreferenceStore().getString( field.getId() ) );
  }

  /**
   * Checkbox variant: restores the stored boolean under the checkbox's id.
   */
  private static void enableAndRestoreValue( IXCheckBox checkBox ) {
    checkBox.setEnabled( true );
    checkBox.setValue( checkBox.getPreferenceStore().getBoolean( checkBox.getId() ) );
  }

  private static void enableAndRestorePassword( IXText pass ) {
    pass.setEnabled( true );
    // The stored value is passed through CryptUtil.decryptPassword before being shown.
    String encodedPass = pass.getPreferenceStore().getString( pass.getId() );
    try {
      String decodedPass = CryptUtil.decryptPassword( encodedPass );
      pass.setValue( decodedPass );
    } catch( Exception e ) {
      // stored password cannot be decoded; field value is left unchanged
    }
  }

  /**
   * Inner, non-static class so its listeners can call the page's checkIfIsValid; it groups the
   * controls built in createFields and owns all mode-dependent enabling.
   */
  class Fields {

    final IXRadioGroup licenseRadio;
    final IXText url;
    final IXText user;
    final IXText pass;
    final IXCheckBox defaultName;
    final IXCheckBox useAuth;
    final IXButton test;
    final IXPageBookContainer pageBook;
    final IXLabel oidcAuthLabel;

    Fields( IXRadioGroup radio, IXText url, IXCheckBox useAuth, IXText user, IXCheckBox defaultName, IXText pass, IXButton test, IXPageBookContainer pageBook, IXLabel oidcAuthLabel) {
      licenseRadio = radio;
      this.url = url;
      this.useAuth = useAuth;
      this.user = user;
      this.defaultName = defaultName;
      this.pass = pass;
      this.test = test;
      this.pageBook = pageBook;
      this.oidcAuthLabel = oidcAuthLabel;
    }

    void initListeners( ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType type ) {
      initRadio( type );
      initRadioListener();
      initAuthCheckboxListener();
      initDefaultNameCheckboxListener();
    }

    /**
     * The first radio button means DTP. Otherwise the auth flag is read from the preference store,
     * not from the checkbox's current value. Example: second radio selected and stored auth true
     * gives ANOTHER_DTP; stored false gives LICENSE_SERVER_STANDALONE.
     */
    public ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType getType() {
      IXRadioButton[] radioEditors = licenseRadio.getRadioButtons();
      if( radioEditors[0].isSelected() ) {
        return ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType.DTP;
      }

      boolean authVal = useAuth.getPreferenceStore().getBoolean(useAuth.getId());
      return authVal ? ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType.ANOTHER_DTP : ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType.LICENSE_SERVER_STANDALONE;
    }

    public void reload( ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType type, boolean oidcEnabled ) {
      pageBook.setSelected(oidcEnabled ? PAGEBOOK_OIDC : PAGEBOOK_CREDENTIALS);
      switch( type ) {
        case DTP: {
          // DTP: the URL is cleared and disabled, auth is forced off and disabled, and test is
          // disabled; useAuthValueChanged then clears and disables user and password.
          disableAndSetValue( url, null );
          useAuth.setEnabled( false );
          useAuth.setValue( false );
          test.setEnabled( false );
          useAuthValueChanged();
          break;
        }
        case LICENSE_SERVER_STANDALONE: {
          // Standalone: the URL is restored from storage, auth is unchecked but editable, and test
          // is enabled.
          enableAndRestoreValue( url );
          useAuth.setEnabled( true );
          useAuth.setValue( false );
          test.setEnabled( true );
          useAuthValueChanged();
          break;
        }
        case ANOTHER_DTP: {
          // Like standalone but with auth checked, so useAuthValueChanged restores the credentials
          // unless OIDC is on.
          enableAndRestoreValue( url );
          useAuth.setEnabled( true );
          useAuth.setValue( true );
          test.setEnabled( true );
          useAuthValueChanged();
          break;
        }
        default: {
          break;
        }
      }
    }

    private void initRadio( ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType type ) {
      IXRadioButton[] radioEditors = licenseRadio.getRadioButtons();
      // Index 0 is the DTP item from addLicenseRadio; both non-DTP types select index 1.
      if( type == ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType.DTP ) {
        radioEditors[0].setSelected();
      } else {
        radioEditors[1].setSelected();
      }
    }

    private void initRadioListener() {
      licenseRadio.addPropertyChangeListener( new IParasoftPropertyChangeListener() {

        public void propertyChange( ParasoftPropertyChangeEvent event ) {
          // Re-derives the mode from the new radio selection and the current OIDC setting, then
          // revalidates.
          reload( getType(), OidcPreferences.get(UIServiceContext.get()).isEnabled() );
          checkIfIsValid();
        }
      } );
    }

    private void initAuthCheckboxListener() {
      useAuth.addPropertyChangeListener( new IParasoftPropertyChangeListener() {

        public void propertyChange( ParasoftPropertyChangeEvent event ) {
          Object value = event.getNewValue();
          // Ignores events without a Boolean value and changes while the box is disabled, such as
          // reload's forced false in DTP mode, which is set after disabling.
          if( !(value instanceof Boolean) ) {
            return;
          }
          if( useAuth.isEnabled() ) {
            useAuthValueChanged();
          }
        }
      } );
    }

    private void initDefaultNameCheckboxListener() {
      defaultName.addPropertyChangeListener( new IParasoftPropertyChangeListener() {

        public void propertyChange(ParasoftPropertyChangeEvent event) {
          Object value = event.getNewValue();
          if (!(value instanceof Boolean)) {
            return;
          }
          // useAuthValueChanged disables this box before setting it false, so that forced change
          // is filtered out here.
          if (defaultName.isEnabled()) {
            defaultNameValueChanged();
          }
        }
      });
    }

    private void useAuthValueChanged() {
      // Credentials are editable only when auth is checked and OIDC is off. Otherwise user,
      // password and default-name are cleared and disabled, and the OIDC label's enabled state
      // follows the auth checkbox.
      boolean bOidcEnabled = OidcPreferences.get(UIServiceContext.get()).isEnabled();
      if( useAuth.getValue() && !bOidcEnabled ) {
        enableAndRestoreValue( user );
        enableAndRestoreValue( defaultName );
        enableAndRestorePassword( pass );
        oidcAuthLabel.setEnabled (true);
        // Runs after the stored user is restored, so a checked default box replaces it with the
        // general user name.
        defaultNameValueChanged();
      } else {
        defaultName.setEnabled( false );
        defaultName.setValue( false );
        disableAndSetValue( user, null );
        disableAndSetValue( pass, null );
        oidcAuthLabel.setEnabled(useAuth.getValue());
      }
      checkIfIsValid();
    }

    private void defaultNameValueChanged() {
      // Checked: the user field becomes read-only and shows the general user name. Unchecked: it
      // becomes editable and is reset to the stored user value.
      if( defaultName.getValue() ) {
        user.setTextFieldEditable(false);
        user.setValue( GeneralPreferences.get(UIServiceContext.get()).getUserName() );
      } else {
        user.setTextFieldEditable(true);
        user.setValue( user.getPreferenceStore().getString( user.getId() ) );
      }
      checkIfIsValid();
    }

  }
}
