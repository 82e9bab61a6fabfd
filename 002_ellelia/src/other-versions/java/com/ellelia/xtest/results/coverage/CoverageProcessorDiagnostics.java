package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.List;

/**
 * Diagnostics/Troubleshooting for {@link CoverageProcessor}.
 * 
 * Collects coverage service diagnostic info like:
 * <ul>
 *  <li>list of {@link ICoverageService} service providers</li>
 * </ul> 
 */
final class CoverageProcessorDiagnostics {
  /**
   * Static helper only, not instantiable.
   */
  private CoverageProcessorDiagnostics() {}

  /**
   * Returns diagnostic info for multiple instances of {@link ICoverageService}.
   */
  static String getDiagnosticInfo(IParasoftServiceContext context) {
    StringBuilder sb = new StringBuilder();
    String ls = IStringConstants.LINE_SEPARATOR;

    sb.append("Registered coverage services:").append(ls);
    
    // Lists each registered coverage service by class name, one per line. With none registered,
    // only the header line is returned.
    List<ICoverageService> coverageServices = ServiceUtil.getServices(ICoverageService.class, context);
    for(ICoverageService covService : coverageServices) {
      String sProviderInfo = MessageFormat.format("    {0} coverage types={1}", 
          covService.getClass().getName(),
          "");

      sb.append(sProviderInfo).append(ls);
    }

    return sb.toString();
  }
  
}
