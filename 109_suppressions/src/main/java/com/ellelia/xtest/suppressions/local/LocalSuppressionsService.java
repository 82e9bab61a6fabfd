/*
 * Provides the suppressions service of type local, backed by a LocalSuppressionsManager built from
 * the storage directory, the fixed file name suppressions.xml and the service context.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.internal.AbstractStorableSuppressionsService;
import com.ellelia.xtest.suppressions.internal.local.LocalSuppressionsManager;
import com.ellelia.xtest.suppressions.share.ISuppressionsManager;

import java.io.File;

/**
 * Service reading and tracking suppressions stored locally.
 */
public class LocalSuppressionsService extends AbstractStorableSuppressionsService {

  public LocalSuppressionsService(File storageDir, IParasoftServiceContext context) {
    // The manager comes from a static helper because it must exist before the superclass
    // constructor runs.
    super(createSuppressionsManager(storageDir, context));
  }

  //
  // Create & Destroy
  //

  private static ISuppressionsManager createSuppressionsManager(File storageDir,
                                                                IParasoftServiceContext context) {
    return new LocalSuppressionsManager(storageDir, "suppressions.xml", null, context);
  }

  //
  // IParasoftService overrides
  //

  public String getType() {
    return "local";
  }

  public String getLabel() {
    return Messages.SUPPRESS_LOCALLY_LABEL;
  }

  //
  // Accessors
  //

  public LocalSuppressionsManager getLocalSuppresionManager() {
    // The cast relies on _manager holding the LocalSuppressionsManager that the constructor passed
    // to the superclass.
    return (LocalSuppressionsManager) _manager;
  }

}
