package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.reflect.ReflectionUtil;
import com.ellelia.xtest.reports.api.ILocalSettingsConstants;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.IReportTransformerDescription;
import com.ellelia.xtest.reports.api.IReportsService;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

/**
 * Utility methods for retrieving data for used diagnostics.
 * 
 */
final class ResultReporterDiagnostics {

  private ResultReporterDiagnostics() {
    // Utility class, not to be instantiated.
  }

  /**
   * Returns report configuration properties that actual services might be interested in.
   * 
   * @param context
   *    the context to which settings apply
   * @return
   *    the key-value settings
   */
  static Properties getServiceSettings( IParasoftServiceContext context ) {
    Properties settings = new Properties();
    // One entry per string constant declared in ILocalSettingsConstants; each constant value is
    // used as a preferences key.
    for( String sKey : ReflectionUtil.getConstantStrings( ILocalSettingsConstants.class ) ) {
      // Keys missing from the preferences are recorded as "[undefined]", so the Properties never
      // receive a null value, which setProperty would reject.
      settings.setProperty( sKey, getValue( context, sKey ) );
    }
    return settings;
  }


  /**
   * Returns all available service providers and all other configuration that might be useful for diagnostics export.
   * 
   * @param service
   *    the report generation event source
   * @param context
   *    the context to which settings apply
   * @return
   *    the human readable text
   */
  static String getDiagnosticInfo( IResultReporterService service, IParasoftServiceContext context ) {
    StringBuilder sb = new StringBuilder();
    String ls = IStringConstants.LINE_SEPARATOR;

    // Reports services and transformers are listed only for the XML reporter service; publishers
    // are listed for any service.
    if( service instanceof XMLReporterService ) {
      sb.append( "Registered reports services :" ).append( ls ); //$NON-NLS-1$

      List<IReportsService> services = XMLReporterService.getReportsServices( context );
      for( IReportsService reportsService : services ) {
        String sProviderInfo = MessageFormat.format( "    {0}", reportsService.getClass().getName() );
        sb.append( sProviderInfo ).append( ls );

        List<IReportTransformerDescription> transformers = XMLReporterService.getEnabledTransformers( reportsService, context);
        sb.append( "    Transformers :" ).append( ls ); //$NON-NLS-1$

        for( IReportTransformerDescription transformer : transformers ) {
          String sId = transformer.getId();
          String sName = transformer.getDisplayName();

          String sTransformerInfo = MessageFormat.format( "        {0} id={1} name={2}", transformer.getClass().getName(), sId, sName );
          sb.append( sTransformerInfo ).append( ls );
        }
      }
    }

    sb.append( "Registered reports publishers :" ).append( ls ); //$NON-NLS-1$
    List<IReportPublisherService> publishers = ServiceUtil.getServices( IReportPublisherService.class );
    for( IReportPublisherService publisher : publishers ) {
      boolean bEnabled = publisher.isPublishEnabled();
      String sExpects = String.valueOf( publisher.getExpectedReportType() );
      // MessageFormat renders the boolean as true or false, and a null report type as the text
      // "null".
      String sPublisherInfo = MessageFormat.format( "    {0} enabled={1} expectedReportType={2}", publisher.getClass().getName(), bEnabled, sExpects );
      sb.append( sPublisherInfo ).append( ls );
    }

    return sb.toString();
  }

  private static String getValue( IParasoftServiceContext context, String sKey ) {
    String sValue = context.getPreferences().getProperty( sKey );
    return sValue != null ? sValue : "[undefined]"; //$NON-NLS-1$
  }

}
