package com.ellelia.xtest.common.api;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * System level services: machine id, EULA acceptance, handling of sensitive settings.
 */
public interface ISystemService extends IParasoftService
{
  /** Preference telling that the EULA is accepted. */
  String EULA_ACCEPTED_PROPERTY_KEY = ParasoftConstants.localizeCompanyName( "parasoft.eula.accepted" ); //$NON-NLS-1$

  /** @return the encrypted password */
  String encryptPassword( String sPassword ) throws UnsupportedEncodingException;

  /** @return the value made unreadable, to be shown in place of a sensitive one */
  String anonymizeSensitiveValue( String sValue );

  /** @return <code>true</code> if the value of the setting must not be shown */
  boolean isSensitiveSetting( String sKey );

  /** @return machine id of this computer with its details */
  IMachineIdInfo getMachineIdInfo();

  /** @return machine id of this computer */
  String getMachineId();

  /** @return <code>true</code> when running under control of an IDE */
  boolean isIdeControlled();

  /**
   * @param installDir installation directory, may be <code>null</code>
   * @param console console to report a not accepted EULA, may be <code>null</code>
   * @return <code>true</code> if the EULA is accepted
   */
  boolean isEulaAccepted( File installDir, IConsole console );

  /**
   * Factory of the system service.
   */
  interface Factory extends IParasoftServiceFactory<ISystemService, IParasoftServiceContext>
  {
  }
}
