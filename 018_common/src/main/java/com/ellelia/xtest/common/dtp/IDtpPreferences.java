package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.preferences.IPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * DTP connection settings. The deprecated parts are superseded by getServerUrl, and getContext
 * supplies the context that authorized clients use to look up the OIDC service.
 */
public interface IDtpPreferences extends IPreferences
{
  /**
   * Identifies the DTP preferences type.
   */
  public static final String PREFERENCES_ID = "dtp.preferences.id";

  /**
   * Checks if DTP integration is enabled.
   */
  public boolean isEnabled();

  /**
   * DTP user name.
   */
  public String getUser();

  /**
   * DTP user password.
   */
  public String getPassword();

  /**
   * Current DTP project.
   */
  public String getProject();

  /**
   * DTP server protocol
   * @deprecated Use {@link #getServerUrl()} instead.
   */
  @Deprecated
  public String getProtocol();

  /**
   * DTP server URL
   */
  public String getServerUrl();


  /**
   * DTP server name
   * @deprecated Use {@link #getServerUrl()} instead.
   */
  @Deprecated
  public String getServerName();

  /**
   * DTP server context path or empty string.
   * @deprecated Use {@link #getServerUrl()} instead.
   */
  @Deprecated
  public String getContextPath();

  /**
   * DTP server port number.
   * @deprecated Use {@link #getServerUrl()} instead.
   */
  @Deprecated
  public int getPort();

  /**
   * Preferences service context used for configuring preferences.
   */
  public IParasoftServiceContext getContext();

}
