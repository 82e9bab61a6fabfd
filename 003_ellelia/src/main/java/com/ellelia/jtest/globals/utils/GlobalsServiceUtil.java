package com.ellelia.jtest.globals.utils;

import com.ellelia.jtest.database.api.IDatabaseFacade;
import com.ellelia.jtest.parser.api.IParserService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

/**
 * Lookup of the services the globals analyzers use.
 */
public final class GlobalsServiceUtil {

  private GlobalsServiceUtil() {}

  /**
   * @return the globals database
   */
  public static IDatabaseFacade getDatabase() {
    return ServiceUtil.getService( IDatabaseFacade.class );
  }

  /**
   * @return the parser of the run
   */
  public static IParserService getParser( IResultsServiceContext context ) {
    // Unlike the database, the parser is looked up per run context, so callers must pass the
    // context of the current run.
    return ServiceUtil.getService( IParserService.class, context );
  }
}
