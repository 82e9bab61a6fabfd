package com.ellelia.xtest.common.api.techsupport;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * One item of the tech support package (logs, environment, configuration...).
 */
public interface ITechSupportItem
{
  /** @return name shown to the user, <code>null</code> if the item is not shown */
  String getDisplayName();

  /** @return key of the preference enabling the item, <code>null</code> if it cannot be disabled */
  String getItemKey();

  /**
   * Called when the tech support settings change.
   * @param context context of the session
   * @param bSupportEnabled <code>true</code> if the tech support is enabled
   */
  void updateState( IParasoftServiceContext context, boolean bSupportEnabled );

  /**
   * @param context context of the session
   * @return entries of the package, may be <code>null</code>
   * @throws TechSupportPackageCreationException when the entries cannot be created
   */
  TechSupportPackageEntry[] getEntries( IParasoftServiceContext context ) throws TechSupportPackageCreationException;
}
