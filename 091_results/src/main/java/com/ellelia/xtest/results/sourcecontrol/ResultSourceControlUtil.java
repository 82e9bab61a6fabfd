package com.ellelia.xtest.results.sourcecontrol;

import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

/**
 * Giving ability of working with violations source control information.
 */
public final class ResultSourceControlUtil {

  private ResultSourceControlUtil() { }

  /**
   * Returns source control processor used with results.
   * 
   * @return source control processor
   */
  public static SourceControlProcessor getSourceControlProcessor() {
    // Only services registered with post.processor.id SourceControlProcessor are asked for; others
    // are never considered.
    List<IResultPostProcessorService> processors = ServiceUtil.getServices(
                                                                           IResultPostProcessorService.class,
                                                                           ServiceUtil.createPropertyFilter(
                                                                                                             "post.processor.id", //$NON-NLS-1$
                                                                                                             "SourceControlProcessor" ) ); //$NON-NLS-1$
    for( IResultPostProcessorService postProcessorSerivce : processors ) {
      // The filter alone does not guarantee the type, so the first matching instance wins and the
      // rest are ignored.
      if( postProcessorSerivce instanceof SourceControlProcessor ) {
        // make sure the cast to SourceControlProcessor will be ok
        return (SourceControlProcessor)postProcessorSerivce;
      }
    }
    Logger.getLogger().error( "Cannot get SourceControlProcessor" );
    // Callers must handle null when no matching service is registered; the failure is already
    // logged.
    return null;
  }

  /**
   * Returns repository description in properties accessible from command line.
   * 
   * @param description repository description
   * @return string value of repository description
   */
  public static String toPropertiesString( RepositoryDescription description ) {
    Properties props = description.toProperties();
    try {
      // Pairs are joined with & and =, with values encoded as UTF-8, so fromPropertiesString can
      // read the result back.
      return PropertiesUtil.propertiesToString( props, '&', '=', true, "UTF-8" );
    } catch( UnsupportedEncodingException ex ) {
      Logger.getLogger().warn( ex );
    }
    // On encoding failure an empty string is returned instead of throwing, so callers cannot tell
    // it apart from empty properties.
    return "";
  }

  /**
   * Returns repository description parsed from value of properties accessible from command line.
   * 
   * @param sProperties properties of repository description
   * @return repository description
   */
  public static RepositoryDescription fromPropertiesString( String sProperties ) {
    Properties properties = null;
    try {
      // Must use the same separators, encoding flag and charset as toPropertiesString or parsing
      // will not round-trip.
      properties = PropertiesUtil.loadPropertiesFromString( sProperties, '&', '=', true, "UTF-8" );
    } catch( UnsupportedEncodingException ex ) {
      Logger.getLogger().warn( ex );
      return null;
    }
    try {
      // Properties that do not describe a valid repository yield null, so null means either bad
      // encoding or bad content.
      return RepositoryDescription.create( properties );
    } catch( IllegalArgumentException ex ) {
      Logger.getLogger().warn( ex );
      return null;
    }
  }
}
