package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.UTesting;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.internal.ReportsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TransformerUtil {

  /**
   * Prevents instantiation.
   */
  private TransformerUtil() {
    // prevents instantiation
  }

  /**
   * Returns XSL file name built from the given base and IDE suffix.
   * 
   * @param sXslNameBase
   *          Base of XSL file name.
   * @param sIdeXslSuffix
   *          IDE suffix (usually returned by
   *          com.ellelia.xtest.reports.internal.ReportsService.getIdeXslSuffix()).
   * @return file name constructed from base, "_", IDE suffix and ".xsl".
   */
  public static String getIdeDependentXslName( String sXslNameBase, String sIdeXslSuffix ) {
    // String.valueOf turns a null base into the text "null" rather than throwing.
    final StringBuilder sbBuilder = new StringBuilder( String.valueOf( sXslNameBase ) );
    // For example, the base "/x/main_html" with suffix "vs" gives "/x/main_html_vs.xsl".
    sbBuilder.append( '_' ).append( sIdeXslSuffix );
    sbBuilder.append( ".xsl" );
    return sbBuilder.toString();
  }

  /**
   * Returns XSL file name depending on current IDE and testing mode.
   * 
   * @param sXslNameBase
   *          Base of XSL file name.
   * @return file name reflecting current IDE/testing mode.
   * @see #getIdeDependentXslName(String, String)
   */
  public static String getIdeDependentXslName( String sXslNameBase ) {
    // A transformation run in a separate VM is given the "ecl" suffix, whichever testing mode is
    // set.
    if( XMLUtil.RUN_IN_SEPARATE_VM ) {
      // separate VM mode always uses the Eclipse suffix
      return getIdeDependentXslName( sXslNameBase, "ecl" );
    } else if( UTesting.isVSTestingMode() ) {
      return getIdeDependentXslName( sXslNameBase, "vs" );
    } else if( UTesting.get() ) {
      return getIdeDependentXslName( sXslNameBase, "ecl" );
    } else {
      return getIdeDependentXslName( sXslNameBase, ReportsService.getIdeXslSuffix() );
    }
  }

  /**
   * Returns XSL file name depending on current IDE and testing mode. <br>
   * Note, that the result of this method cannot be used, if the XSL transformation is
   * launched in the separate VM!
   * 
   * @param sXslNameBase
   *          Base of XSL file name.
   * @return file name reflecting current IDE/testing mode.
   * @see #getIdeDependentXslName(String, String)
   */
  public static String getIdeDependentXslNameSameVM( String sXslNameBase ) {
    // Same as getIdeDependentXslName without the separate VM check, so a separate VM run gets the
    // current IDE suffix here.
    if( UTesting.isVSTestingMode() ) {
      return getIdeDependentXslName( sXslNameBase, "vs" );
    } else if( UTesting.get() ) {
      return getIdeDependentXslName( sXslNameBase, "ecl" );
    } else {
      return getIdeDependentXslName( sXslNameBase, ReportsService.getIdeXslSuffix() );
    }
  }

  /**
   * Returns publishers that are enabled for published reports types.
   * 
   * @param context
   *          Context for which publisher's enablement is checked.
   * @param reportTypes
   *          report types that are produced (parasoft, pdf, html etc.).
   *          None to get all publishers enabled for any type of report.
   * @return List of publishers that are enabled for all published reports.
   * @see com.ellelia.xtest.reports.api.IReportPublisherService#isPublishEnabled(IParasoftServiceContext)
   * @see com.ellelia.xtest.reports.api.IReportPublisherService#getExpectedReportType()
   */
  public static List<IReportPublisherService> getEnabledReportPublishers( IParasoftServiceContext context, String... reportTypes ) {
    // When no types are given, the list is empty and every enabled publisher is returned.
    List<String> typesList = Arrays.asList( reportTypes );
    List<IReportPublisherService> publishers = ServiceUtil.getServices( IReportPublisherService.class );
    List<IReportPublisherService> enabledPublishers = new ArrayList<IReportPublisherService>();
    for( IReportPublisherService publisher : publishers ) {
      // The type check comes first, so isPublishEnabled is called only for publishers whose type
      // matches.
      if( ( typesList.isEmpty() || typesList.contains( publisher.getExpectedReportType() ) ) && publisher.isPublishEnabled( context ) ) {
        enabledPublishers.add( publisher );
      }
    }
    return enabledPublishers;
  }

  /**
   * Finds a transformer responsible for the given id.
   * 
   * @param sTransformerId
   *          the transformer id
   * @param context
   *          the context to search in
   * @return the found transformer or <code>null</code> if not found
   */
  public static IReportTransformerService getReportTransformer( String sTransformerId, IParasoftServiceContext context ) {
    List<IReportTransformerService> servicesList = ServiceUtil.getServices( IReportTransformerService.class, context );
    for( IReportTransformerService transformer : servicesList ) {
      // Returns the first match in the order ServiceUtil gives; a null id never matches and yields
      // null.
      if( transformer.getId().equals( sTransformerId ) ) {
        return transformer;
      }
    }
    return null;
  }
}
