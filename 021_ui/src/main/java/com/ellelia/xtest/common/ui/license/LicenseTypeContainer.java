/*
 * Builds and drives the license-type row of a settings editor. The row holds an enable checkbox,
 * or a plain label when disabling is not allowed, then a local/network radio pair bound to the
 * use_network key, then a placeholder. createControl must run before the other methods, because it
 * creates the editors they use. Every editor forwards its changes to the listener given at
 * construction.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXRadioButton;
import com.ellelia.xtest.common.ui.xeditors.IXRadioGroup;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;

class LicenseTypeContainer {

  /**
   * Null until createControl runs; setEnabled and setLicenseTypeRadioEnabled need them set, while
   * isNetworkLicenseEnabled checks for null.
   */
  private IXCheckBox _enableLicenseEditor = null;
  private IXRadioButton _localLicenseRadio = null;
  private IXRadioButton _networkLicenseRadio = null;

  /**
   * When false, the checkbox is still created and wired to the listener but never added to the
   * container, and isEnabled always reports true.
   */
  private final boolean _bCanDisableLicense;

  private final LicenseDefinitionStorage _storage;
  private final IParasoftPropertyChangeListener _listener;

  LicenseTypeContainer(LicenseDefinitionStorage storage, IParasoftPropertyChangeListener listener, boolean bCanDisableLicense) {
    _storage = storage;
    _listener = listener;
    _bCanDisableLicense = bCanDisableLicense;
  }

  IXContainer createControl(IXEditorsFactory factory) {
    IXContainer mainContainer = factory.createContainer("LicTypeContainer", null);
    mainContainer.setNumberOfColumns(5);
    _enableLicenseEditor = factory.createCheckBox(_storage.getToolKey("license.enabled"), Messages.ENABLE_LICENSE_LABEL);
    _enableLicenseEditor.addPropertyChangeListener(_listener);
    if (_bCanDisableLicense) {
      mainContainer.add(_enableLicenseEditor);
    } else {
      IXLabel label = factory.createLabel("EnableLabel", Messages.USE_LICENSE_LABEL);
      label.setGrabHorizontalSpace(false);
      mainContainer.add(label);
    }
    // Item values are the strings false and true, so choosing local stores false and choosing
    // network stores true under the use_network key.
    EditorItem[] items = new EditorItem[] {
        new EditorItem(Boolean.FALSE.toString(), Messages.LOCAL_RADIO_LABEL),
        new EditorItem(Boolean.TRUE.toString(), Messages.NETWORK_RADIO_LABEL)
    };
    IXRadioGroup licenseTypes = factory.createRadioGroup(_storage.getToolKey("license.use_network"), items);
    IXRadioButton[] radioEditors = licenseTypes.getRadioButtons();
    // Index order follows the items array: 0 is local, 1 is network.
    _localLicenseRadio = radioEditors[0];
    _networkLicenseRadio = radioEditors[1];
    for (IXRadioButton editor : radioEditors) {
      editor.addPropertyChangeListener(_listener);
      mainContainer.add(editor);
    }
    mainContainer.add(factory.createPlaceHolder());
    return mainContainer;
  }

  boolean isEnabled() {
    if (!_bCanDisableLicense) {
      return true;
    }
    return _enableLicenseEditor.getValue();
  }

  /**
   * Without the disable option only the two radios change state.
   */
  void setEnabled(boolean bValue) {
    if (_bCanDisableLicense) {
      _enableLicenseEditor.setEnabled(bValue);
    }
    setLicenseTypeRadioEnabled(bValue);
  }

  void setLicenseTypeRadioEnabled(boolean bState) {
    _networkLicenseRadio.setEnabled(bState);
    _localLicenseRadio.setEnabled(bState);
  }

  /**
   * Returns false before createControl, when no radio exists yet.
   */
  boolean isNetworkLicenseEnabled() {
    if (_networkLicenseRadio != null && _networkLicenseRadio.isSelected()) {
      return true;
    }
    return false;
  }

}
