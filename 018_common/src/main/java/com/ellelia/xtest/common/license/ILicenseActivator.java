package com.ellelia.xtest.common.license;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.services.api.license.RequiredFeatures.CheckStrategy;

import java.util.Set;

/**
 * Enables, activates and keeps the license of a tool (or of the main license when no tool is given).
 */
public interface ILicenseActivator {

  boolean isLicenseEnabled();

  /**
   * Per tool; the overload without a tool id refers to the main license.
   */
  boolean isLicenseEnabled( String sToolId );

  void setLicenseEnabled( boolean bState );

  void setLicenseEnabled( String sToolId, boolean bState );

  /**
   * @return <code>true</code> if the license can be activated, checked with {@link CheckStrategy#ALL}
   */
  boolean canBeActivated();

  /**
   * The no-argument form is this call with CheckStrategy.ALL.
   */
  boolean canBeActivated( CheckStrategy checkStrategy );

  boolean canBeActivated( Set<String> tools, CheckStrategy checkStrategy );

  void activateLicense( AsyncParams asyncParams );

  /**
   * As the single-argument form, limited to the given tools.
   */
  void activateLicense( AsyncParams asyncParams, Set<String> toolIds );

  /**
   * Postpones the automatic license release.
   *
   * @param lTimeout timeout of the postponed release
   */
  void postponeAutoRelease( AsyncParams asyncParams, long lTimeout );

  void postponeAutoRelease( AsyncParams asyncParams, long lTimeout, Set<String> toolIds );
}
