/*
 * Runs an arbitrary ccm command and hands its standard output to a caller-supplied parser,
 * returning what the parser builds. The executable is prefixed on each getCommand call, and a
 * nonzero exit is tolerated when the error text is blank.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generic Synergy command executor. Allow to specify it's own interpretation of command output.
 */
public class CCMGenericCommand<T> extends CCMCommand {

   private final SynergySourceControl _scontrol;
   private final String[] _cmd;

   private final ICCMGenericCommandOutputParser<T> _outputParser;

   public CCMGenericCommand( SynergySourceControl scontrol, String[] cmd,
                             ICCMGenericCommandOutputParser<T> outputParser ) {
      super( scontrol.getPreferences() );
      _scontrol = scontrol;
      _cmd = cmd;
      _outputParser = outputParser;
   }

   public T execute() throws SourceControlException {
      // The session is checked before the environment is applied to this command and before it
      // runs.
      _scontrol.checkSession();
      _scontrol.setEnvironment( this );

      Logger.getLogger().info( "Executing command: " + Arrays.asList( _cmd ) );
      executeCommand();
      final String sOutput = getStdOut();
      Logger.getLogger().debug( "Output: " + sOutput );
      return _outputParser.parse( sOutput );
   }

   @Override
   protected String[] getCommand() {
      // The constructor leaves the inherited command null, so this override alone supplies the
      // command line, rereading the executable from preferences each time.
      List<String> cmd = new ArrayList<String>( _cmd.length + 1 );
      cmd.add( getCCMExe( _scontrol.getPreferences() ) );
      cmd.addAll( Arrays.asList( _cmd ) );
      return cmd.toArray( new String[cmd.size()] );
   }

   @Override
   protected boolean isValidErrorCode( int nCode, String sErr ) {
      // The base passes stderr, or stdout when stderr is blank, so a nonzero exit passes only when
      // both streams are blank.
      return UString.isEmptyTrimmed( sErr );
   }

}
