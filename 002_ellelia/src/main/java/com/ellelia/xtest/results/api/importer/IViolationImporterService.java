package com.ellelia.xtest.results.api.importer;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Service that imports violations from a report file or from the server.
 */
public interface IViolationImporterService extends IParasoftService {

  /**
   * Factory for creating the service.
   */
  public interface Factory extends IParasoftServiceFactory<IViolationImporterService, IParasoftServiceContext> {
  }

  /**
   * Imports violations.
   * 
   * @param prefs what to import and from where
   * @param monitor a progress monitor
   * @return the imported violations, or <code>null</code> if the import type is not known
   */
  public IViolationImportResult importViolations( IImportPreferences prefs, IProgressMonitor monitor );

}
