/*
 * Base for commands sent through the client's ExecCommand operation. A subclass supplies one
 * command-line string, which is escaped and passed as the single argument after the operation
 * name.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.api9.ISerenaConstants;

abstract class AbstractSDExecCommand extends AbstractSDCommand
{
  protected AbstractSDExecCommand( SDSourceControl scontrol )
  {
    super( scontrol );
  }


  protected AbstractSDExecCommand( RepositoryDescription desc, IScmPreferences prefs )
  {
    super( desc, prefs );
  }


  @Override
  protected final String[] getAction() throws SourceControlException
  {
    String command = getCliCommand();
    // Every double quote and single quote in the command gets a backslash in front, so CIU "a b"
    // becomes CIU \"a b\"; the whole command stays one argument.
    String[] asAction = new String[]{ISerenaConstants.OP_EXEC, command.replaceAll( "\"", "\\\\\"" )
        .replaceAll( "'", "\\\\'" )};
    return asAction;
  }


  @Override
  protected String getCmdForProfiling( String[] asCommand )
  {
    StringBuffer sb = new StringBuffer();
    boolean bCommand = false;
    for( String sCommand : asCommand ) {
      // For profiling only the operation name and the first word of the command are kept: ["-op",
      // "ExecCommand", "CIU \"spec\" /WORKSET=x"] gives "ExecCommand CIU".
      if( ISerenaConstants.OP_EXEC.equals( sCommand ) ) {
        bCommand = true;
        sb.append( ISerenaConstants.OP_EXEC ).append( ' ' );
      }
      else if( bCommand ) {
        int idx = sCommand.indexOf( ' ' );
        if( idx > 0 ) {
          sb.append( sCommand.substring( 0, idx ) );
        }
        else {
          sb.append( sCommand );
        }
      }
    }
    return sb.toString();
  }


  protected abstract String getCliCommand() throws SourceControlException;

}
