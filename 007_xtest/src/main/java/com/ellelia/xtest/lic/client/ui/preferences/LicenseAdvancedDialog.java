/*
 * Builds a modal dialog page for choosing between DTP licensing and another network license
 * source. The page offers host, port, optional authentication fields and a connection test button.
 * show creates the dialog and the page, then opens it. addAllControls builds the controls into a
 * Fields holder, registers listeners and applies the enabled state that matches the stored
 * LicenseNetworkAdvancedType; customLoad re-applies the radio and auth checkbox later. Inside
 * Fields, the radio drives reload, the auth checkbox toggles the credential fields, and the
 * default-name checkbox swaps the user field for the general user name.
 */
package com.ellelia.xtest.lic.client.ui.preferences;

import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.license.ILicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.ui.application.IPreferenceUIFactory;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.IDialogUI;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.dtp.DtpConnectionTester;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXRadioButton;
import com.ellelia.xtest.common.ui.xeditors.IXRadioGroup;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.NonEmptyStringValidator;
import com.ellelia.xtest.common.ui.xeditors.NumberRangeValidator;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseNetworkAdvancedPreferences;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

/**
 * Dialog with advanced options like network host and port for license server
 */
@SuppressWarnings("deprecation")
class LicenseAdvancedDialog extends XDialogPage {

  /**
   * Assigned in addAllControls; customLoad dereferences it, so it relies on addAllControls having
   * run first.
   */
  private Fields _fields;

  /**
   * Binds the page to the storage's data store and the application's editor factory.
   */
  public LicenseAdvancedDialog ( IDialogUI dialog, LicenseDefinitionStorage storage ) {
    super( storage.getDataStore(), dialog, UUIApplication.get().getXEditorsFactory() );
  }

  /**
   * Sets up a modal 420 by 380 dialog, creates the page on it before opening it, and returns that
   * page.
   */
  public static LicenseAdvancedDialog show ( LicenseDefinitionStorage storage ) {
    final IPreferenceUIFactory preferenceUiFactory = UUIApplication.get().getPreferenceUIFactory();
    final IDialogUI dialog = preferenceUiFactory.createDialogUI();
    dialog.setModal( true );
    dialog.setInitialSize( 420, 380 );
    dialog.setTitle( Messages.ADVANCED_SETTINGS_TITLE );
    LicenseAdvancedDialog licenseAdvancedDialog = new LicenseAdvancedDialog( dialog, storage );
    dialog.open();
    return licenseAdvancedDialog;
  }

  @Override
  public void addAllControls () {
    // The radio must exist before createFields so Fields can hold it. initListeners sets the radio
    // and auth checkbox before registering listeners, so that initial selection reaches no
    // listener; reload is then called directly. It gets true for LICENSE_SERVER_STANDALONE or
    // ANOTHER_DTP, and false for DTP, which disables every field.
    IXRadioGroup licenseRadio = addLicenseRadio();
    _fields = createFields( licenseRadio );
    LicenseNetworkAdvancedPreferences licensePreferences = new LicenseNetworkAdvancedPreferences( UIServiceContext.get() );
    ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType type = licensePreferences.getType();
    _fields.initListeners( type );
    _fields.reload( type == ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType.LICENSE_SERVER_STANDALONE
        || type == ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType.ANOTHER_DTP );
  }

  @Override
  protected void customLoad () {
    // Runs after super.customLoad(), so the radio and auth checkbox end up matching the type read
    // from LicenseNetworkAdvancedPreferences at this point.
    super.customLoad();
    _fields.initRadioAndAuthCheckbox( new LicenseNetworkAdvancedPreferences( UIServiceContext.get() ).getType() );
  }

  private IXRadioGroup addLicenseRadio () {
    // Item values are the strings "false" (DTP) and "true" (other source) under
    // license.network.enabled. The radio listener parses them with Boolean.valueOf, so picking the
    // second item calls reload(true). initRadioAndAuthCheckbox relies on index 0 being DTP and
    // index 1 the other option.
    EditorItem[] radioItems = { //
        new EditorItem( Boolean.FALSE.toString(), Messages.ADVANCED_USE_DTP ), //
        new EditorItem( Boolean.TRUE.toString(), Messages.ADVANCED_USE_OTHER ) };
    IXRadioGroup licenseNetworkRadio = _xEditorsFactory.createRadioGroup(
        "license.network.enabled", //$NON-NLS-1$
        radioItems );

    // Each radio button is added to the page on its own rather than as one group control.
    for( IXRadioButton item : licenseNetworkRadio.getRadioButtons() ) {
      addControl( item );
    }

    return licenseNetworkRadio;
  }

  private Fields createFields ( IXRadioGroup licenseRadio ) {
    // container with host and port
    IXContainer hostPortContainer = createContainer( _xEditorsFactory, 2, false );
    // Host and user get a NonEmptyStringValidator; port passes no message here and installs a
    // range validator instead.
    IXText host = createAndAddTextField( Messages.ADVANCED_HOST,
        "license.network.host", //$NON-NLS-1$
        hostPortContainer,
        Messages.ADVANCED_HOST_VALIDATION_MSG );
    final IXText port = createAndAddPortField( hostPortContainer );
    addControl( hostPortContainer );

    // Besides enabling the credential fields, this checkbox picks which tester the test button
    // runs.
    final IXCheckBox useAuth = _xEditorsFactory.createCheckBox(
        "license.network.auth.enabled", //$NON-NLS-1$
        Messages.ADVANCED_USE_AUTHENTICATION );
    addControl( useAuth );

    // container with authentication: user, default name checkbox and password
    IXContainer authContainer = createContainer( _xEditorsFactory, 2, false );
    final IXText user = createAndAddTextField( Messages.ADVANCED_USER,
        "license.network.user", //$NON-NLS-1$
        authContainer,
        Messages.ADVANCED_USER_VALIDATION_MSG );
    IXCheckBox defaultName = createAndAddCheckbox( Messages.ADVANCED_DEFAULT,
        "_license_user_default", //$NON-NLS-1$
        authContainer,
        false );

    // isPassword true creates a password editor. The stored value is read back through
    // CryptUtil.decryptPassword in enableAndRestorePassword.
    final IXText pass = createAndAddTextField( Messages.ADVANCED_PASSWORD,
        "license.network.password", //$NON-NLS-1$
        authContainer,
        true,
        Messages.ADVANCED_PASSWORD_VALIDATION_MSG,
        true );
    addControl( authContainer );

    // The button receives the editors, not their values, so it reads the field contents at press
    // time.
    IXButton test = createTestButton( host, port, user, pass, useAuth );
    addControl( test );

    return new Fields( licenseRadio, host, port, useAuth, user, defaultName, pass, test );
  }

  private IXButton createTestButton (
      final IXText host,
      final IXText port,
      final IXText user,
      final IXText pass,
      final IXCheckBox useAuth ) {
    IXButton testButton = _xEditorsFactory.createButton( "_license_test_connection", //$NON-NLS-1$
        Messages.ADVANCED_TEST_BUTTON );
    testButton.registerButtonListener( new IXButtonListener() {
      @Override
      public String changePressed () {
        // With authentication checked, DtpConnectionTester gets host, port, user and password;
        // otherwise LicenseServerTester gets host and port only. The listener always returns null.
        if( useAuth.getValue() ) {
          DtpConnectionTester connectionTester = new DtpConnectionTester( host.getValue(),
              port.getValue(),
              user.getValue(),
              pass.getValue() );
          connectionTester.doTest();
        } else {
          LicenseServerTester licenseTester = new LicenseServerTester( //
              host.getValue(), //
              port.getValue() );
          licenseTester.doTest();
        }
        return null;
      }
    } );
    testButton.setHorizontalAlignment( 2 );
    testButton.setVerticalAlignment( 2 );
    return testButton;
  }

  //helper methods and classes

  private static IXContainer createContainer ( IXEditorsFactory editorsFactory,
      int columns,
      boolean equalSize ) {
    // Containers get an empty id and label, no border, and the given column count.
    IXContainer container = editorsFactory.createContainer( "", "" ); //$NON-NLS-1$ //$NON-NLS-2$
    container.setNumberOfColumns( columns );
    container.setColumnsEqualWidth( equalSize );
    container.setBorderVisible( false );
    return container;
  }

  private IXText createAndAddTextField ( String label, String propertyKey, IXContainer dest,
      String validationMsg ) {
    // Shortcut for a plain, non-password text field that grabs horizontal space.
    return createAndAddTextField( label, propertyKey, dest, false, validationMsg, true );
  }

  private IXText createAndAddTextField ( String label,
      String propertyKey,
      IXContainer dest,
      boolean isPassword,
      String validationMsg,
      boolean grabHorizontal ) {
    // When validationMsg is null no validator is installed, leaving the caller to add one, as
    // createAndAddPortField does.
    IXText text = isPassword ? _xEditorsFactory.createPassword( propertyKey, label )
        : _xEditorsFactory.createText( propertyKey, label );
    text.setGrabHorizontalSpace( grabHorizontal );
    if( validationMsg != null ) {
      text.setValidator( new NonEmptyStringValidator( validationMsg, text ) );
      text.setValidateStrategy( 0 );
    }
    text.setTrimValue( true );
    dest.add( text );
    return text;
  }

  private IXText createAndAddPortField ( IXContainer container ) {
    IXText port = createAndAddTextField( Messages.ADVANCED_PORT,
        "license.network.port", //$NON-NLS-1$
        container,
        false,
        null,
        false );
    // Accepts 1 to 65535 inclusive, so 0 or 70000 fail validation; the field is five characters
    // wide, enough for 65535.
    port.setValidator( new NumberRangeValidator( port, Messages.ADVANCED_PORT_VALIDATION_MSG, 1L,
        65535L ) );
    port.setValidateStrategy( 0 );
    port.setTrimValue( true );
    port.setTextFieldMaxCharsWidth( 5, true );
    return port;
  }

  private IXCheckBox createAndAddCheckbox ( String label,
      String propertyKey,
      IXContainer dest,
      boolean grabHorizontal ) {
    IXCheckBox checkbox = _xEditorsFactory.createCheckBox( propertyKey, label );
    checkbox.setGrabHorizontalSpace( grabHorizontal );
    dest.add( checkbox );
    return checkbox;
  }

  /**
   * Disables first, then sets the value, which may be null to clear the field.
   */
  private static void disableAndSetValue ( IXText field, String value ) {
    field.setEnabled( false );
    field.setValue( value );
  }

  private static void disableAndSetValue ( IXCheckBox checkbox, Boolean value ) {
    checkbox.setEnabled( false );
    checkbox.setValue( value );
  }

  /**
   * Refills the field from the preference store using the editor's id as the key.
   */
  private static void enableAndRestoreValue ( IXText field ) {
    field.setEnabled( true );
    field.setValue( field.getPreferenceStore().getString( field.getId() ) );
  }

  private static void enableAndRestoreValue ( IXCheckBox checkBox ) {
    checkBox.setEnabled( true );
    checkBox.setValue( checkBox.getPreferenceStore().getBoolean( checkBox.getId() ) );
  }

  /**
   * If decryptPassword throws, setValue is skipped. The field is then enabled but keeps its
   * current value, which is null after disableAndSetValue.
   */
  static void enableAndRestorePassword ( IXText pass ) {
    pass.setEnabled( true );
    String encodedPass = pass.getPreferenceStore().getString( pass.getId() );
    try {
      String decodedPass = CryptUtil.decryptPassword( encodedPass );
      pass.setValue( decodedPass );
    } catch( Exception e ) {
      // The exception does not matter much. Password is just not restored.
    }
  }

  /**
   * Holds every editor of the page so reload and the three listeners can change them together.
   */
  static class Fields {

    final IXRadioGroup licenseRadio;
    final IXText host;
    final IXText port;
    final IXText user;
    final IXText pass;
    final IXCheckBox defaultName;
    final IXCheckBox useAuth;
    final IXButton test;

    Fields ( IXRadioGroup radio, IXText host, IXText port, IXCheckBox useAuth, IXText user,
        IXCheckBox defaultName, IXText pass, IXButton test ) {
      licenseRadio = radio;
      this.host = host;
      this.port = port;
      this.useAuth = useAuth;
      this.user = user;
      this.defaultName = defaultName;
      this.pass = pass;
      this.test = test;
    }

    void initListeners ( ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType type ) {
      initRadioAndAuthCheckbox( type );
      initRadioListener();
      initAuthCheckboxListener();
      initDefaultNameCheckboxListener();
    }

    /**
     * isOtherDtp is read before any change. When not a network license, every field is disabled
     * and cleared and useAuth is unchecked. For a network license with useAuth unchecked, host,
     * port and useAuth are restored from the store, and useAuth is then read again, so the stored
     * auth flag decides whether the credentials are restored. For a network license with useAuth
     * checked, nothing changes. Example: switching the radio from DTP to the other option finds
     * useAuth unchecked, set by the earlier reload(false), and takes the second branch.
     */
    final void reload ( boolean isNetworkLicense ) {
      boolean isOtherDtp = useAuth.getValue();
      if( !isNetworkLicense ) {
        disableAndSetValue( host, null );
        disableAndSetValue( port, null );
        disableAndSetValue( user, null );
        disableAndSetValue( pass, null );
        defaultName.setEnabled( false );
        disableAndSetValue( useAuth, Boolean.valueOf( false ) );
        test.setEnabled( false );
      } else if( isNetworkLicense && !isOtherDtp ) {
        enableAndRestoreValue( host );
        enableAndRestoreValue( port );
        enableAndRestoreValue( useAuth );
        test.setEnabled( true );
        if( useAuth.getValue() ) {
          enableAndRestoreValue( user );
          enableAndRestoreValue( defaultName );
          // With the default name checked, the user field is restored but then left disabled.
          if( defaultName.getValue() ) {
            user.setEnabled( false );
          }
          enableAndRestorePassword( pass );
        } else {
          disableAndSetValue( user, null );
          defaultName.setEnabled( false );
          disableAndSetValue( pass, null );
        }
      }
    }

    private void initRadioAndAuthCheckbox (
        ILicenseNetworkAdvancedPreferences.LicenseNetworkAdvancedType type ) {
      // DTP selects index 0 and disables and unchecks useAuth. LICENSE_SERVER_STANDALONE selects
      // index 1 with useAuth enabled and unchecked. ANOTHER_DTP selects index 1 with useAuth
      // enabled and checked. Any other value leaves the controls as they are.
      IXRadioButton[] radioEditors = licenseRadio.getRadioButtons();
      switch( type ) {
        case DTP:
          radioEditors[0].setSelected();
          useAuth.setEnabled( false );
          useAuth.setValue( false );
          break;
        case LICENSE_SERVER_STANDALONE:
          radioEditors[1].setSelected();
          useAuth.setEnabled( true );
          useAuth.setValue( false );
          break;
        case ANOTHER_DTP:
          radioEditors[1].setSelected();
          useAuth.setEnabled( true );
          useAuth.setValue( true );
          break;
        default:
          //Do nothing
      }
    }

    private void initRadioListener () {
      licenseRadio.addPropertyChangeListener( new IParasoftPropertyChangeListener() {

        @Override
        public void propertyChange ( ParasoftPropertyChangeEvent event ) {
          // Boolean.valueOf(String) is true only for "true", ignoring case, so null or any other
          // value gives reload(false).
          boolean isNetworkEnabled = Boolean.valueOf( (String)event.getNewValue() );
          reload( isNetworkEnabled );
        }
      } );
    }

    private void initAuthCheckboxListener () {
      useAuth.addPropertyChangeListener( new IParasoftPropertyChangeListener() {

        @Override
        public void propertyChange ( ParasoftPropertyChangeEvent event ) {
          Object value = event.getNewValue();
          // Ignores non-Boolean values and any change seen while useAuth is disabled. A value set
          // after disabling, as disableAndSetValue does, therefore never toggles the credential
          // fields.
          if( !( value instanceof Boolean ) || !useAuth.isEnabled() ) {
            return;
          }
          boolean isEnabled = (Boolean)value;
          // Checking restores user, default name and password from the store. Unchecking clears
          // user and password and unchecks and disables the default-name box.
          if( isEnabled ) {
            enableAndRestoreValue( user );
            enableAndRestoreValue( defaultName );
            enableAndRestorePassword( pass );
          } else {
            disableAndSetValue( user, null );
            disableAndSetValue( pass, null );
            defaultName.setEnabled( false );
            defaultName.setValue( false );
          }
        }
      } );
    }

    private void initDefaultNameCheckboxListener () {
      defaultName.addPropertyChangeListener( new IParasoftPropertyChangeListener() {

        @Override
        public void propertyChange ( ParasoftPropertyChangeEvent event ) {
          Object value = event.getNewValue();
          // Same guard as the auth listener, here on the default-name box's own enabled state.
          if( !( value instanceof Boolean ) || !defaultName.isEnabled() ) {
            return;
          }
          boolean isEnabled = (Boolean)value;
          // Checked puts the general preferences user name into a disabled user field; unchecked
          // re-enables it with the stored user.
          if( isEnabled ) {
            disableAndSetValue( user, GeneralPreferences.get( UIServiceContext.get() ).getUserName() );
          } else {
            enableAndRestoreValue( user );
          }
        }
      } );
    }
  }

}
