/*
 * Runs ccm wa -show for a project spec and returns the text between the first " '" and the last
 * "'" of standard output, for example "/w/p" from "... area '/w/p'".
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

public class CCMWorkArea extends CCMCommand {

  public CCMWorkArea( IScmPreferences prefs, String sProjectSpec ) {
    super( prefs );
    _asCommand = prepareCommand( sProjectSpec );
  }

  public String getWorkArea() throws SourceControlException {
    super.executeCommand();
    String sOutput = getStdOut();
    int index1 = -1;
    int index2 = -1;
    if( UString.isNonEmpty( sOutput ) ) {
      index1 = sOutput.indexOf( " '" );
      index2 = sOutput.lastIndexOf( "'" );
    }
    // Both indexes are -1 when the output is empty or has no quote, and that case is reported as
    // an exception.
    if( index1 == index2 ) {
      throw new SourceControlException( "Unexpected output from ccm wa command: "
          + sOutput );
    }
    return sOutput.substring( index1 + 2, index2 );
  }

  private String[] prepareCommand( String sProjectSpec ) {
    return new String[] { getCCMExe( getPreferences() ), "wa", "-show",
        "-p", sProjectSpec };
  }

}
