/*
 * Builds diagnostic text that lists every coverage service registered in a context. It writes a
 * header line and then one line per service with that service's class name.
 */
package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.List;

final class CoverageProcessorDiagnostics {

  private CoverageProcessorDiagnostics() {
  }

  static String getDiagnosticInfo( IParasoftServiceContext context ) {
    StringBuilder sb = new StringBuilder();
    String ls = IStringConstants.LINE_SEPARATOR;
    sb.append( "Registered coverage services:" ).append( ls );
    List<ICoverageService> coverageServices = ServiceUtil.getServices( ICoverageService.class, context );
    for( ICoverageService covService : coverageServices ) {
      // Each line is four spaces, the implementing class name and a "coverage types=" label
      // followed by an empty value.
      String sProviderInfo = MessageFormat.format( "    {0} coverage types={1}",
        covService.getClass().getName(),
        ""
        );
      sb.append( sProviderInfo ).append( ls );
    }
    return sb.toString();
  }
}
