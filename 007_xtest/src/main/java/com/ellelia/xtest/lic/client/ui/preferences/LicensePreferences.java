/*
 * Supplies the license preference set, identified as "license.preferences.id", whose values come
 * through a LicenseLocalSettingsProvider built for the context.
 */
package com.ellelia.xtest.lic.client.ui.preferences;

import com.ellelia.xtest.common.license.ILicensePreferences;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * License preferences information.
 */
public class LicensePreferences extends AbstractPreferences implements ILicensePreferences {

  /**
   * @param context
   */
  public LicensePreferences(IParasoftServiceContext context) {
    super(context, new LicenseLocalSettingsProvider(context));
  }

  /**
   * @see com.ellelia.xtest.common.preferences.AbstractPreferences#setDefaultPreferences(com.ellelia.xtest.preference.api.IParasoftPreferenceStore)
   */
  @Override
  protected void setDefaultPreferences(IParasoftPreferenceStore store) {
    super.setDefaultPreferences(store);
    // The machine id is computed from the context and made the default, and setToDefault then
    // applies it to the key, so the value follows the current machine rather than a saved one.
    String sMachineId = LicenseModule.getMachineId(getContext()); 
    store.setDefault("_license.machine_id", sMachineId); //$NON-NLS-1$
    store.setToDefault("_license.machine_id"); //$NON-NLS-1$
  }

  /**
   * @see com.ellelia.xtest.common.preferences.IPreferences#getDisplayName()
   */
  public String getDisplayName() {
    return Messages.USE_LICENSE_LABEL;
  }

  /**
   * @see com.ellelia.xtest.common.preferences.IPreferences#getId()
   */
  public String getId() {
    return "license.preferences.id"; //$NON-NLS-1$
  }
}
