/*
 * Supplies violation importer services by creating a ViolationImporterService bound to the given
 * context; the cached base factory decides when createService is invoked.
 */
package com.ellelia.xtest.reports.internal.importers;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.results.api.importer.IViolationImporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Factory for creating services that can import Quality Tasks from various
 * sources.
 */
public class ViolationImporterServiceFactory extends AbstractCachedServiceFactory<IViolationImporterService, IParasoftServiceContext>
  implements IViolationImporterService.Factory
{

  @Override
  protected IViolationImporterService createService( IParasoftServiceContext context ) {
    return new ViolationImporterService( context );
  }

}
