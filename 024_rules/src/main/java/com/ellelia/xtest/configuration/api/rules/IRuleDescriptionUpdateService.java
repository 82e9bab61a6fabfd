/*
 * Service contract for refreshing rule descriptions, with one operation for local and one for
 * shared descriptions. Both take a service context and a progress monitor and report failure as a
 * ConfigurationException.
 */
package com.ellelia.xtest.configuration.api.rules;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ConfigurationException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

public interface IRuleDescriptionUpdateService extends IDiagnosableService {

  void refreshLocalDescriptions( IParasoftServiceContext context,
                                 IProgressMonitor monitor ) throws ConfigurationException;

  void refreshSharedDescriptions( IParasoftServiceContext context,
                                  IProgressMonitor monitor ) throws ConfigurationException;

}
