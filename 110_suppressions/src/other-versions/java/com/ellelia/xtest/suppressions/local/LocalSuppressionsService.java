/*
 * Suppression service whose data lives under a local storage directory. The constructor builds a
 * LocalSuppressionsManager for that directory with the file name suppressions.xml and passes it to
 * the base class, which does the work. This class adds only the type "local" and a localized
 * label.
 */
package com.ellelia.xtest.suppressions.local;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.suppressions.internal.AbstractStorableSuppressionsService;
import com.ellelia.xtest.suppressions.internal.local.LocalSuppressionsManager;
import com.ellelia.xtest.suppressions.share.ISuppressionsManager;

import java.io.File;

/**
 * Local suppressions service. Stores suppressions in local files.
 */
public class LocalSuppressionsService extends AbstractStorableSuppressionsService {

  // Constructors

  public LocalSuppressionsService( File storageDir,
                                   IParasoftServiceContext context ) {
    super( createSuppressionsManager( storageDir, context ) );
  }

  // Abstract method implementation


  @Override
  public String getType() {
    return "local";
  }

  @Override
  public String getLabel() {
    return Messages.SUPPRESS_LOCALLY_LABEL;
  }


  // Utility methods


  private static ISuppressionsManager createSuppressionsManager( File storageDir,
                                                                 IParasoftServiceContext context ) {
    // Static because it runs inside the super call, before any instance state exists.
    return new LocalSuppressionsManager( storageDir,
                                         "suppressions.xml",
                                         null, context );
  }

}
