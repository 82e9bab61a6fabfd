package com.ellelia.xtest.configuration;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

/**
 * Utility methods operating on ITestConfiguration API type.
 */
public final class ConfigurationUtil {

  private ConfigurationUtil() {}

  private static final String STATE_MODULE_ID = "com.ellelia.xtest.configuration"; //$NON-NLS-1$

  /**
   * Strips directory path and the extension from the specified file path string.
   */
  public static String getNameWithoutExtension( String sPath ) {
    return PathUtil.getNameWithoutExtension( new File( sPath ) );
  }

  /**
   * Parses ID of active configuration from multi-tool services.
   * Returns first element (ID of tool) and second element (ID of active configuration) of the pair.
   */
  public static Pair<String,String> parseMultiToolConfigId( String sGlobalId ) {
    // Null, empty or blank ids give null without a warning.
    if( UString.isEmptyTrimmed( sGlobalId ) ) {
      return null;
    }
    
    int idx =  sGlobalId.indexOf( ':' );
    // A colon at index 0 means an empty tool id, so it is rejected like a missing colon. Only the
    // first colon splits: "tool:a:b" gives tool "tool" and config "a:b".
    if( idx <= 0 ) {
      Logger.getLogger().warn( "Invalid active multitool config id: " +  sGlobalId );
      return null;
    }
    
    String sToolId = sGlobalId.substring( 0, idx );
    String sConfigName = sGlobalId.substring( idx + 1 );
    
    return new Pair<String,String>( sToolId, sConfigName );
  }

  /**
   * Gets local storage dir for configuration module.
   */
  public static File getConfigurationStateDir( IParasoftServiceContext context ) {
    return FileUtil.getLocalStorageDir( context, STATE_MODULE_ID );
  }

}
