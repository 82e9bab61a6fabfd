package com.ellelia.xtest.cpp.util;

import groovy.json.JsonSlurper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.groovy.groovysh.util.CommandArgumentParser;

/**
 * Helpers backed by the Groovy runtime.
 */
public final class GroovyUtil {

  private GroovyUtil() {
    // do nothing
  }

  /**
   * Splits a command line into its arguments the way the Groovy shell does (quotes group, they are
   * removed).
   */
  public static List<String> parseCommandLine( String sCommandLine ) {
    return CommandArgumentParser.parseLine( sCommandLine );
  }

  /**
   * Reads a JSON compilation database (<code>compile_commands.json</code>): a list of entries with
   * <code>directory</code>, <code>file</code> and <code>command</code> or <code>arguments</code>.
   * @throws IOException if the file cannot be read or is not such a list
   */
  @SuppressWarnings("unchecked")
  public static List<Map<String, Object>> parseCompileCommandsJson( File jsonFile ) throws IOException {
    Object data;
    try {
      // JsonSlurper reports malformed JSON as a runtime exception; it is wrapped so callers handle
      // only IOException.
      data = new JsonSlurper().parse( jsonFile );
    } catch( RuntimeException e ) {
      throw new IOException( "Cannot parse JSON file " + jsonFile + ": " + e.getMessage(), e ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // A top-level object or scalar is rejected here, and so is a JSON null, since instanceof is
    // false for null.
    if( !(data instanceof List) ) {
      throw new IOException( "JSON file " + jsonFile + " does not hold a list of compile commands" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Only the outer list is checked; the element type is not verified here.
    return (List<Map<String, Object>>)data;
  }
}
