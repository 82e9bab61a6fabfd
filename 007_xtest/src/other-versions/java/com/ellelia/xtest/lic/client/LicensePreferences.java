/*
 * Preference group for the license settings, backed by a LicenseLocalSettingsProvider for its
 * context. Its defaults add a machine identifier entry on top of the defaults the superclass sets.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.MachineIdInfo;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.license.ILicensePreferences;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * License preferences.
 */
public class LicensePreferences extends AbstractPreferences
                                implements ILicensePreferences  {

  /**
   * @param ctx the injected context
   */
  public LicensePreferences(IParasoftServiceContext ctx) {
    super(ctx, new LicenseLocalSettingsProvider(ctx));
  }

  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore prefStore ) 
  {
    super.setDefaultPreferences( prefStore );
    
    MachineIdInfo machineIdInfo = SystemInfoUtil.getMachineIdInfo(getContext());
    // Machine id followed by the environment in parentheses: for example, id "abc" and env "win"
    // give "abc (win)".
    String sMachineId = machineIdInfo.getMachineId() + " (" + machineIdInfo.getEnv() + ")";
    prefStore.setDefault( "_license.machine_id", sMachineId );
    // Calling setToDefault right after setDefault discards any previously stored value. Each time
    // defaults are set, the entry therefore shows what getMachineIdInfo currently reports.
    prefStore.setToDefault( "_license.machine_id" ); //reset the value to the new default
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.services.IPreferenceGroup#getDisplayName()
   */
  public String getDisplayName() {
    return Messages.USE_LICENSE_LABEL;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.services.IPreferenceGroup#getId()
   */
  public String getId() {
    return "license.preferences.id";
  }
}
