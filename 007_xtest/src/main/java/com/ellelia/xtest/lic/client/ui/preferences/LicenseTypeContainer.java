package com.ellelia.xtest.lic.client.ui.preferences;

import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXRadioButton;
import com.ellelia.xtest.common.ui.xeditors.IXRadioGroup;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;

/**
 * Contains controls responsible for displaying and editing license type.
 */
class LicenseTypeContainer {

  /**
   * Constructor
   *
   * @param storage storage used to translate setting name into toolkey
   * @param listener listener connected to editors
   * @param bCanDisableLicense if true disabling license is allowed
   */
  LicenseTypeContainer( final LicenseDefinitionStorage storage,
                        final IParasoftPropertyChangeListener listener,
                        final boolean bCanDisableLicense ) {

    _storage = storage;
    _listener = listener;
    _bCanDisableLicense = bCanDisableLicense;
  }

  /**
   * Creates composite containing license type editors
   *
   * @param factory editors factory used to create editors
   *
   * @return composite containing license type editors
   */
  IXContainer createControl( final IXEditorsFactory factory ) {
    // Five columns hold the enable control, two radio buttons, a placeholder and one more slot.
    final IXContainer mainContainer = factory.createContainer( "LicTypeContainer", null );
    mainContainer.setNumberOfColumns( 5 );

    // The checkbox is always created and wired to the listener, even when it is not added to the
    // layout.
    _enableLicenseEditor = factory.createCheckBox(
      _storage.getToolKey( "license.enabled" ),
      Messages.ENABLE_LICENSE_LABEL );
    _enableLicenseEditor.addPropertyChangeListener( _listener );

    if( _bCanDisableLicense ) {
      mainContainer.add( _enableLicenseEditor );
    }
    else {
      // When the license cannot be disabled, a plain label takes the checkbox's place so the
      // column layout stays the same.
      final IXLabel label = factory.createLabel( "EnableLabel", Messages.USE_LICENSE_LABEL );
      label.setGrabHorizontalSpace( false );
      mainContainer.add( label );
    }

    // Item values are the strings "false" and "true" stored under license.use_network, so local
    // means false.
    final EditorItem[] items = new EditorItem[] {
      new EditorItem( Boolean.FALSE.toString(), Messages.LOCAL_RADIO_LABEL ),
      new EditorItem( Boolean.TRUE.toString(), Messages.NETWORK_RADIO_LABEL ) };

    final IXRadioGroup licenseTypes = factory.createRadioGroup(
      _storage.getToolKey( "license.use_network" ), items );

    final IXRadioButton[] radioEditors = licenseTypes.getRadioButtons();
    // Relies on the radio buttons coming back in the same order as the items: local first, network
    // second.
    _localLicenseRadio = radioEditors[ 0 ];
    _networkLicenseRadio = radioEditors[ 1 ];
    for( IXRadioButton editor : radioEditors ) {
      editor.addPropertyChangeListener( _listener );
      mainContainer.add( editor );
    }

    // Fills the last column of the row.
    mainContainer.add( factory.createPlaceHolder() );

    return mainContainer;
  }

  /**
   * Returns true if licenses are enabled, false otherwise.
   *
   * @return true if licenses are enabled, false otherwise.
   */
  boolean isEnabled() {
    // When disabling is not allowed, the license always counts as enabled.
    if( !_bCanDisableLicense ) {
      return true;
    }
    else {
      // Needs createControl to have run first; before that the checkbox field is null.
      return _enableLicenseEditor.getValue();
    }
  }

  /**
   * Enables or disables controls on the container. 
   */
  void setEnabled( final boolean bValue ) {
    if( _bCanDisableLicense ) {
      _enableLicenseEditor.setEnabled( bValue );
    }

    setLicenseTypeRadioEnabled( bValue );
  }

  /**
   * Enables or disables local/network license radio buttons
   * @param bState
   */
  void setLicenseTypeRadioEnabled( final boolean bState ) {
    // Both radios must exist, so this is only valid after createControl.
    _networkLicenseRadio.setEnabled( bState );
    _localLicenseRadio.setEnabled( bState );
  }

  /**
   * Returns true if network license is selected
   */
  boolean isNetworkLicenseEnabled() {
    // Before createControl the radio is null, which is reported as not selected.
    if( _networkLicenseRadio != null && _networkLicenseRadio.isSelected() ) {
      return true;
    }
    else {
      return false;
    }
  }

  private IXCheckBox _enableLicenseEditor = null;

  private IXRadioButton _localLicenseRadio = null;
  private IXRadioButton _networkLicenseRadio = null;
  private final boolean _bCanDisableLicense; // if false it is "always enabled"
  private final LicenseDefinitionStorage _storage;
  private final IParasoftPropertyChangeListener _listener;
}
