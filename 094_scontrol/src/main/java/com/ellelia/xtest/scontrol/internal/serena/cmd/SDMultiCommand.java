package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.ProgressWrapper;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMProcessRunner;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes multiple commands with single Serena DM CLI execution. It increases performance by
 * skipping process startup and Serena DM client authentication. Ensures that all commands are
 * executed within single Serena DM process, at the expense of allocating temp file and holding
 * command output during executeCommand() call.
 */
public class SDMultiCommand extends AbstractSDCommand {

  /**
   * One entry per registered command, written one per line to the commands file in the order they
   * were added, so commands run in registration order.
   */
  private final List<String> _commands = new ArrayList<String>();

  /**
   * Created fresh on each getAction() call and deleted in executeCommand(ProgressWrapper) once the
   * process has finished.
   */
  private File _commandsFile = null;

  public SDMultiCommand( final SDSourceControl scontrol ) {
    super( scontrol );
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Registers one more command to be executed. Command may be a CLI command name with arguments
   * (see {@link #addExecCommand(AbstractSDExecCommand)}) or any other action supported by MultiSDM
   * CLI.
   * @param sOperation action name to be executed
   * @param sArguments arguments to the action
   */
  /*------------------------------------------------------------------------------------------*/

  public void addCommand( final String sOperation, final String sArguments ) {
    // Operation and arguments are joined by a tab. getCmdForProfiling relies on this tab to find
    // where the arguments begin.
    _commands.add( sOperation + '\t' + sArguments );
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Registers single SDMCLI command to be executed.
   * @param execCommand command object
   * @see #addCommand(String, String)
   * @throws SourceControlException if command argument cannot be prepared
   */
  /*------------------------------------------------------------------------------------------*/
  public void addExecCommand( final AbstractSDExecCommand execCommand ) throws SourceControlException {
    // getCliCommand may throw, and in that case nothing is added to the list.
    final String sCliCommand = execCommand.getCliCommand();
    _commands.add( "ExecCommand" + '\t' + sCliCommand );
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected String[] getAction() throws SourceControlException {
    final IScmPreferences preferences = getPreferences();
    final IParasoftServiceContext context = preferences.getContext();
    try {
      // The file is written before the action array is returned, so the CLI finds the complete
      // command list when it starts.
      _commandsFile = FileUtil.createTempFile( context, "serena", ".tmp" );
      FileUtil.writeFile( _commandsFile, _commands );
      return new String[] {
        "MultipleOperations",
        quote( _commandsFile.getAbsolutePath() )
      };
    } catch( final IOException ioe ) {
      // Any I/O failure while creating or writing the temp file is reported as a
      // SourceControlException, and no action is returned.
      throw new SourceControlException( ioe );
    }
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Executes commands registered earlier using {@link #addExecCommand(AbstractSDExecCommand)} and
   * {@link #addCommand(String, String)}. In case of command retrieving information through command
   * output, stdout data may be retrieved after call to this method.<br>
   * Warning: method must be called before expiration of retrieved {@link SourceControlException},
   * {@link #getErrorCode()}, {@link #getErrorOutput() error output} and
   * {@link #getStandardOutput() standard output} (if used)
   * @return SourceControl system independent exit code of command process
   * @throws SourceControlException
   */
  /*------------------------------------------------------------------------------------------*/
  @Override
  public int executeCommand() throws SourceControlException {
    return executeCommand( null );
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Executes commands registered earlier using {@link #addExecCommand(AbstractSDExecCommand)} and
   * {@link #addCommand(String, String)}. In case of command retrieving information through command
   * output, stdout data may be retrieved after call to this method.<br>
   * Warning: method must be called before expiration of retrieved {@link SourceControlException},
   * {@link #getErrorCode()}, {@link #getErrorOutput() error output} and
   * {@link #getStandardOutput() standard output} (if used)
   * @param progressWrapper may be null or an attached process wrapper - it is used to report work
   *          ticks (estimated to equal commands execution count)
   * @return SourceControl system independent exit code of command process
   * @throws SourceControlException
   */
  /*------------------------------------------------------------------------------------------*/
  public int executeCommand( final ProgressWrapper progressWrapper ) throws SourceControlException {
    try {
      // Execute process
      if( _commands.isEmpty() ) {
        // With no registered commands no process is started, no temp file is created, and 0 is
        // returned.
        return 0;
      } else {
        if( progressWrapper != null && progressWrapper.isAttached() ) {
          // A progress handler is installed only for an attached wrapper. A null or detached
          // wrapper means progress is simply not reported.
          setInteractionHandler( new ProgressMonitorHandler( progressWrapper ) );
        }
        return super.executeCommand();
      }
    } finally {
      if( _commandsFile != null ) {
        // Runs whether execution succeeds or throws, so the temp file does not outlive the call.
        // The field stays non-null after deletion.
        _commandsFile.delete();
      }
    }
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected String getCmdForProfiling( final String[] asCommand ) {
    if( _commands.isEmpty() ) {
      return "";
    }
    // Only the first command is used for the profiling label. For "ExecCommand\tRI ..." with 3
    // commands the label is "MultipleOperations[RI]:3".
    String sCommand = _commands.get( 0 );
    int lIdx = sCommand.indexOf( '\t' );
    int rIdx = sCommand.indexOf( ' ' );
    // The operation name is cut out only when a space follows the tab. Otherwise the whole first
    // entry is shown in the label.
    if( lIdx > 0 && rIdx > lIdx ) {
      sCommand = sCommand.substring( lIdx + 1, rIdx );
    }
    return "MultipleOperations[" + sCommand + "]:" + _commands.size();
  }

  /*------------------------------------------------------------------------------------------*/
  @Override
  protected String getId() {
    return "MultipleOperations";
  }

  /*------------------------------------------------------------------------------------------*/
  /**
   * Interraction handler for update progress monitor with received output.
   */
  /*------------------------------------------------------------------------------------------*/
  protected final static class ProgressMonitorHandler implements VCMProcessRunner.IInteractionHandler {
    private final ProgressWrapper _progressWrapper;

    public ProgressMonitorHandler( final ProgressWrapper progressWrapper ) {
      _progressWrapper = progressWrapper;
    }

    @Override
    public void outputReceived( final int streamId, final String line,
                                final VCMProcessRunner.InputSender sender ) {
      // Only stream 1 is counted. One work tick is reported for each stdout line that contains
      // "Operation completed".
      if( streamId == 1 ) {
        if( line != null && line.indexOf( "Operation completed" ) != -1 ) {
          _progressWrapper.worked( 1 );
        }
      }
    }

    @Override
    public void processStarted( final VCMProcessRunner.InputSender sender ) {
    }
  }
}
