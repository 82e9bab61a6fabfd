/*
 * Supplies the license preferences for a service context. It adds a license-specific local
 * settings provider, a display label and a fixed id. Its defaults include a machine-id entry built
 * from the host's machine id info.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.MachineIdInfo;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.license.ILicensePreferences;
import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class LicensePreferences extends AbstractPreferences implements ILicensePreferences {
  
  public LicensePreferences( IParasoftServiceContext context ) {
    super( context, new LicenseLocalSettingsProvider(context) );
  }
  
  @Override
  protected void setDefaultPreferences( IParasoftPreferenceStore store ) {
    // Base defaults are set first, so the machine-id default is added on top of them.
    super.setDefaultPreferences( store );
    MachineIdInfo midInfo = SystemInfoUtil.getMachineIdInfo( getContext() );
    // A machine id "ABC" with env "linux" gives "ABC (linux)".
    String sMachineId = (midInfo.getMachineId()+" ("+midInfo.getEnv()+")");
    store.setDefault( "_license.machine_id", sMachineId );
    // Resetting right after setting the default makes the entry's current value the freshly
    // computed id.
    store.setToDefault( "_license.machine_id" );
  }

  @Override
  public String getDisplayName() {
    return Messages.USE_LICENSE_LABEL;
  }

  @Override
  public String getId() {
    return "license.preferences.id";
  }
}
