/*
 * Wraps a command line supplied by the subclass as the single argument of an ExecCommand action,
 * escaping its quotes so they survive inside that argument. For profiling, it shortens the
 * assembled command to the action name plus the first word of each following argument. Subclasses
 * only provide getCliCommand, because getAction is final.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;

/**
 * Base class for Serena Dimensions ExecCommand CLI command.
 */
public abstract class AbstractSDExecCommand extends AbstractSDCommand {

  protected AbstractSDExecCommand( SDSourceControl scontrol ) {
    super( scontrol );
  }

  protected AbstractSDExecCommand( RepositoryDescription desc, IScmPreferences prefs ) {
    super( desc, prefs );
  }

  @Override
  final protected String[] getAction() throws SourceControlException {
    String sCommand = getCliCommand();
    // Prefixes every double and single quote with a backslash, so a command such as say "hi"
    // becomes say \"hi\" inside the ExecCommand argument.
    String[] asAction = { "ExecCommand", sCommand.replaceAll( "\"", "\\\\\"" ).replaceAll( "'", "\\\\'" ) };
    return asAction;
  }

  /**
   * @return CLI command to be executed within ExecCommand.
   */
  abstract protected String getCliCommand() throws SourceControlException;

  @Override
  protected String getCmdForProfiling( String[] asCommand ) {
    StringBuffer sb = new StringBuffer();
    // Elements before the ExecCommand marker are dropped; only the marker and what follows it
    // reach the profiling label.
    boolean bCommand = false;
    for( String sCommand : asCommand ) {
      if( "ExecCommand".equals( sCommand ) ) {
        bCommand = true;
        sb.append( "ExecCommand" ).append( ' ' );
      }
      else if( bCommand ) {
        // Keeps only the first word of each argument, so {"ExecCommand", "UPDATE /FILE x"} yields
        // "ExecCommand UPDATE". An argument that starts with a space (idx 0) or has no space is
        // appended whole.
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

}
