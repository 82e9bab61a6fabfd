/*
 * Reports the metadata processor's status as plain text, and keeps no state of its own.
 * getServiceSettings copies the single report.metadata preference into a new Properties object.
 * getDiagnosticInfo renders a ProcessorState and an optional REST client as status lines, each
 * ending in the line separator.
 */
package com.ellelia.xtest.results.internal.metadata;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

/**
 * Diagnostics utilities.
 */
final class MetadataProcessorDiagnostics
{
  
  private MetadataProcessorDiagnostics(){super();}
  
  /**
   * Returns service active properties.
   */
  static Properties getServiceSettings( IParasoftServiceContext context )
  {
    final Properties result = new Properties();
    // The value is copied only when the preference is set. An unset report.metadata leaves the
    // result empty, since Properties cannot hold a null value.
    String sEnabled = context.getPreferences().getProperty( "report.metadata" );
    if( sEnabled != null ) {
      result.setProperty( "report.metadata", sEnabled );
    }
    return result;
  }

  /**
   * Returns diagnostic info for tracing service.
   */
  static String getDiagnosticInfo( MetadataProcessor.ProcessorState state, XRestMetadataClient client )
  {   
    StringBuilder sb = new StringBuilder();
    sb.append("Enabled in prefs: ").append( state.bSettingEnabled );
    // When bSettingPresent is false, the enabled value was not read from preferences, so it is
    // marked as a default.
    if (!state.bSettingPresent) {
      sb.append(" (default)");
    }
    sb.append( IStringConstants.LINE_SEPARATOR );
    // The registry, bDtpEnabled and client lines appear only when the setting is enabled. A
    // disabled processor prints just the first line, plus any exception.
    if( state.bSettingEnabled ) {
      sb.append("Registry available: ").append( state.registry != null ).append( IStringConstants.LINE_SEPARATOR );
      sb.append("DTP enabled: ").append( state.bDtpEnabled ).append( IStringConstants.LINE_SEPARATOR );
      if( state.bDtpEnabled ) {
        // A null serviceURI prints as " (not available)", leading space included.
        String sUri = state.serviceURI != null ? state.serviceURI.toString() : " (not available)";
        sb.append("Service URI: ").append( sUri ).append( IStringConstants.LINE_SEPARATOR );
      }
      sb.append("REST client present: ").append( client != null ).append( IStringConstants.LINE_SEPARATOR );
    }
    // A recorded exception takes precedence. The "should be working" line is written only when
    // there is no exception text and a client exists, and it has no trailing separator.
    if( state.sException != null ) {
      sb.append("Exception: ").append( state.sException ).append( IStringConstants.LINE_SEPARATOR );
    } else if( client != null ) {
      sb.append("Processor should be working.");
    }
    return sb.toString();
  }

}
