package com.ellelia.xtest.common.api.techsupport;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;

/**
 * Creates the technical support package: a zip of the items that the
 * {@link ITechSupportItemsProviderService}s provide.
 */
public interface ITechSupportService extends IParasoftService
{
  /** Notifies the items that the tech support settings may have changed. */
  void updateState();

  /**
   * Creates the package now.
   * @return the package file or <code>null</code> if no package was created
   */
  File createPackage();

  /** Collects the items for the package created on exit, when the settings ask for it. */
  void finalizeSupport();

  /**
   * Factory of the tech support service.
   */
  interface Factory extends IParasoftServiceFactory<ITechSupportService, IParasoftServiceContext>
  {
  }
}
