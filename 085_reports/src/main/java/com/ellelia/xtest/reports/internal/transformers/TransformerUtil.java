package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.UTesting;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.api.ReportType;
import com.ellelia.xtest.reports.internal.ReportsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for choosing IDE-specific XSL names and looking up report publishers and
 * transformers; not instantiable.
 */
public final class TransformerUtil {

  private TransformerUtil() {
  }

  /**
   * Get xsl file name for specified IDE.
   * @param sIdeXslSuffix suffix appended after the '_' delimiter
   * @return XSL file name.
   */
  public static String getIdeDependentXslName( String sXslNameBase, String sIdeXslSuffix ) {
    // For example base "report" and suffix "vs" give "report_vs.xsl"; no null check, so a null
    // part becomes the text "null".
    return sXslNameBase + '_' + sIdeXslSuffix + ".xsl";
  }

  /**
   * Get xsl file name for current IDE.
   * @return XSL file name.
   */
  public static String getIdeDependentXslName( String sXslNameBase ) {
    // A separate VM always gets the "ecl" variant, ahead of the VS testing and testing checks
    // below.
    if( XMLUtil.RUN_IN_SEPARATE_VM ) {
      return getIdeDependentXslName(sXslNameBase, "ecl");
    }
    else if( UTesting.isVSTestingMode() ) {
      return getIdeDependentXslName(sXslNameBase, "vs");
    }
    else {
      // Testing mode without VS falls back to "ecl" rather than asking ReportsService for the
      // suffix.
      if( UTesting.get() ) {
        return getIdeDependentXslName(sXslNameBase, "ecl");
      }
      return getIdeDependentXslName(sXslNameBase, ReportsService.getIdeXslSuffix());
    }
  }

  /**
   * Get xsl file name for current IDE.
   * @return XSL file name.
   */
  public static String getIdeDependentXslNameSameVM( String sXslNameBase ) {
    // Same choice as the single-argument overload but without the separate-VM branch, so the
    // result depends only on testing mode and the IDE suffix.
    if( UTesting.isVSTestingMode() ) {
      return getIdeDependentXslName(sXslNameBase, "vs");
    }
    else {
      if( UTesting.get() ) {
        return getIdeDependentXslName(sXslNameBase, "ecl");
      }
      return getIdeDependentXslName(sXslNameBase, ReportsService.getIdeXslSuffix());
    }
  }

  /**
   * Get list of enabled report publishers matching to passed list of available report types.
   * @param context service context
   * @param reportTypes available report types. All publishers are avaliable if not specified.
   * @return list of enabled publishers which generate one of passed report types or of all enabled publishers if passed list is empty.
   */
  public static List<IReportPublisherService> getEnabledReportPublishers( IParasoftServiceContext context, ReportType... reportTypes ) {
    // An empty varargs array means no type filter, so every enabled publisher is returned.
    List<ReportType> typesList = Arrays.asList(reportTypes);
    List<IReportPublisherService> publishers = ServiceUtil.getServices(IReportPublisherService.class, context);

    List<IReportPublisherService> enabledPublishers = new ArrayList<IReportPublisherService>();
    for( IReportPublisherService publisher : publishers ) {
      // A publisher needs both a matching type (or no filter) and publishing enabled.
      if( (typesList.isEmpty() || typesList.contains(publisher.getExpectedReportType()) )
        && publisher.isPublishEnabled() ) {
        enabledPublishers.add(publisher);
      }
    }

    return enabledPublishers;
  }

  /**
   * Get report transformer service with the given id.
   * @param sTransformerId id of the transformer
   * @param context service context
   * @return matching transformer or null if none found
   */
  public static IReportTransformerService getReportTransformer( String sTransformerId, IParasoftServiceContext context ) {
    List<IReportTransformerService> servicesList = ServiceUtil.getServices(
                                                        IReportTransformerService.class, context);
    // Returns the first transformer whose id matches; a null id from a transformer would throw
    // here, while a null argument just never matches.
    for( IReportTransformerService transformer : servicesList ) {
      if( transformer.getId().equals(sTransformerId) ) {
        return transformer;
      }
    }
    return null;
  }
}
