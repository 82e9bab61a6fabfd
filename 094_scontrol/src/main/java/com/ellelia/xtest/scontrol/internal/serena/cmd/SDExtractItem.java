/*
 * Checks out an item to a local file with an EI command that names the user file and workset and
 * always overwrites. It then reads the resulting item spec from the command output.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDItemSpec;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

import java.io.File;
import java.util.StringTokenizer;

public class SDExtractItem extends AbstractSDExecCommand {

  public SDExtractItem( SDSourceControl scontrol, SDWorkset wsInfo, SDItemSpec itemSpec, File localFile ) {
    super( scontrol );
    _itemSpec = itemSpec;
    _localFile = localFile;
    _wsInfo = wsInfo;
  }

  /**
   * Looks only at the first non-empty line of standard output, since StringTokenizer skips empty
   * tokens. The text from the first occurrence of the product id to the end of that line, trimmed,
   * is parsed as the new spec. A warning is logged and null returned when the product id is absent
   * or parsing fails, and empty output returns null without a warning.
   */
  public SDItemSpec checkout() throws SourceControlException {
    super.executeCommand();
    String sLine = getStdOut();
    StringTokenizer tokenizer = new StringTokenizer( sLine, "\r\n" );

    if( tokenizer.hasMoreTokens() ) {
      sLine = tokenizer.nextToken();
      int idx = sLine.indexOf( _itemSpec.getProductId() );
      if( idx >= 0 ) {
        String sNewSpec = sLine.substring( idx ).trim();
        SDItemSpec newSpec = SDItemSpec.parse( sNewSpec );
        if( newSpec != null ) {
          return newSpec;
        }
        Logger.getLogger().warn( "Cannot parse item spec: " + sNewSpec );
      } else {
        Logger.getLogger().warn( "Unexpected output line from EI command: " + sLine );
      }
    }
    return null;
  }

  protected String getCliCommand() throws SourceControlException {
    final String sCommand = EI + ' ' + quote( _itemSpec.toString( false ) ) + " /USER_FILENAME="
        + quote( _localFile.getAbsolutePath() ) + " /WORKSET=" + quote( _wsInfo.getWorksetSpec() )
        + " /OVERWRITE";

    return sCommand;
  }

  @Override
  protected String getId() {
    return EI;
  }

  // PRIVATE DATA

  private final SDItemSpec _itemSpec;
  private final File _localFile;
  private final SDWorkset _wsInfo;

  private final static String EI = "EI";
}
