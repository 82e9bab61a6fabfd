/*
 * Runs the LWS command and turns each "product:" line of its output into an SDWorkset. Lines
 * without a recognised id label are skipped with a warning.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Implements LWS command for listing information about worksets.
 */
public class SDListWorksets extends AbstractSDExecCommand {

  private static final String LWS = "LWS";

  public SDListWorksets( SDSourceControl scontrol ) {
    super( scontrol );
  }

  public SDWorkset[] getWorksets() throws SourceControlException {
    executeCommand();
    String sOutput = getStdOut();
    return parse( sOutput );
  }

  /**
   * Looks for the id label as ws id, then project id, then stream id. Found at or before index 0
   * counts as missing. The line is cut at the label, each piece is split by parse on ':', and the
   * two second parts are joined with ':' to form the workset spec.
   */
  public static SDWorkset[] parse( String sOutput ) {
    List<SDWorkset> wsList = new ArrayList<SDWorkset>();
    StringTokenizer tokenizer = new StringTokenizer( sOutput, "\r\n" );
    while ( tokenizer.hasMoreTokens() ) {
      String sLine = tokenizer.nextToken().trim();
      String sLineToLower = sLine.toLowerCase();
      if ( sLineToLower.startsWith( "product:" ) ) {
        int idIdx = sLineToLower.indexOf( "ws id" );
        if ( idIdx <= 0 ) {
          idIdx = sLineToLower.indexOf( "project id" );
        }
        if ( idIdx <= 0 ) {
          idIdx = sLineToLower.indexOf( "stream id" );
        }
        if ( idIdx <= 0 ) {
          Logger.getLogger().warn( "Invalid output line: " + sLine );
          continue;
        }
        TwoString productPair = parse( sLine.substring( 0, idIdx ), ':' );
        TwoString wsPair = parse( sLine.substring( idIdx ), ':' );
        String wsSpec = productPair.getSecondString() + ':' + wsPair.getSecondString();
        wsList.add( new SDWorkset( wsSpec ) );
      }
    }
    return wsList.toArray( new SDWorkset[ wsList.size() ] );
  }

  @Override
  protected String getCliCommand() {
    return LWS;
  }

  @Override
  protected String getId() {
    return LWS;
  }

}
