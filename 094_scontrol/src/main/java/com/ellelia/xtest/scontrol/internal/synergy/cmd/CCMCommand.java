package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for implementation of CCM commands.
 */
public class CCMCommand extends VCMCommand {

   private final IScmPreferences _prefs;

   /**
    * Extern commands and arguments.
    */
   protected String[] _asCommand = null;
   private String[] _asEnvironment = null;

   /**
    * Constants
    */
   public static final String CCM = "ccm";

   protected static final String VOID = "<void>";

   protected static final String FORMAT_FLAG = "-f";

   private static final char FORMAT_SEP = '|';

   /**
    * 120000 ms is two minutes. Every constructor applies it.
    */
   protected static final long _TIMEOUT = 120000L;

   /**
    * _asCommand stays null here, so getCommand returns an empty array unless a subclass overrides
    * it.
    */
   protected CCMCommand( IScmPreferences preferences ) {
      this.setTimeout( _TIMEOUT );
      _prefs = preferences;
   }

   /**
    * Constructs a new <code>CCMCommand</code> instance.
    * @param asCommand the command and arguments.
    */
   public CCMCommand( IScmPreferences preferences, String[] asCommand ) {
      _asCommand = asCommand;
      this.setTimeout( _TIMEOUT );
      _prefs = preferences;
   }

   /**
    * Constructs a new <code>CCMCommand</code> instance.
    *
    * @param sc
    * @param asArgs
    * @param sPath
    * @throws SourceControlException
    */
   public CCMCommand( SynergySourceControl sc, String[] asArgs, String sPath )
      throws SourceControlException {
      this( sc, asArgs, new String[]{ sPath } );
   }

   /**
    * Constructs a new <code>CCMCommand</code> instance.
    *
    * @param sc
    * @param asArgs
    * @param asPaths
    * @throws SourceControlException
    */
   public CCMCommand( SynergySourceControl sc, String[] asArgs, String[] asPaths )
      throws SourceControlException {
      // Layout is the executable, then the arguments, then one prepared path per entry. Paths are
      // prepared with a null version, so they never get a version suffix.
      List<String> command = new ArrayList<String>( asArgs.length + asPaths.length + 1 );
      command.add( getCCMExe( sc.getPreferences() ) );
      command.addAll( Arrays.asList( asArgs ) );
      for( String asPath : asPaths ) {
         command.add( SynergyUtil.preparePath( sc, asPath, null ) );
      }
      _asCommand = command.toArray( new String[command.size()] );

      this.setTimeout( _TIMEOUT );
      _prefs = sc.getPreferences();
   }

   /**
    * Returns CCM application full path.
    */
   public static String getCCMExe( IScmPreferences prefs ) {
      // A "synergy" client setting overrides the executable; null falls back to "ccm".
      String sExecutable = prefs.getClientSettings( "synergy" );
      return (sExecutable != null) ? sExecutable : CCM;
   }

   /**
    * Executes the command.
    * @return the process return code.
    * @throws SourceControlException if a problem occurs on the command execution.
    */
   @Override
   public int executeCommand() throws SourceControlException {
      //execute command:
      int nReturnValue = super.executeCommand();
      // On a nonzero code the message is stderr, or stdout when stderr is blank. It is passed to
      // isValidErrorCode, and thrown only when rejected.
      if( nReturnValue != 0 ) {
         // any error in stderr ?
         String sMessage = this.getStdErr();
         if( UString.isEmptyTrimmed( sMessage ) ) {
            sMessage = this.getStdOut();
         }

         if( !isValidErrorCode( nReturnValue, sMessage ) ) {
            // get result and throw exception
            throw new SourceControlException( sMessage );
         }

      }
      return nReturnValue;
   }

   @Override
   protected IScmPreferences getPreferences() {
      return _prefs;
   }

   /**
    * Sets environment for current comand. If not set, parent environment is used.
    * @param asEnvironment command environment.
    */
   public void setEnvironment( String[] asEnvironment ) {
      // Null means the parent environment is inherited.
      _asEnvironment = asEnvironment;
   }

   @Override
   protected String[] getCommand() {
      return (_asCommand == null) ? UString.NO_LINES : _asCommand;
   }

   @Override
   protected String getId() {
      return CCM;
   }

   @Override
   protected String[] getEnvironment() {
      return _asEnvironment;
   }

   /**
    * Checks if command execution error code is valid.
    * @param nCode error code to check.
    * @param sErr error stream content gathered from error stream
    * @return <True>code is valid, <False> otherwise.
    */
   protected boolean isValidErrorCode( int nCode, String sErr ) {
      // The base class accepts only 0, so any nonzero code throws. Subclasses override this to
      // tolerate specific codes.
      if( nCode == 0 ) {
         return true;
      }
      return false;
   }

   protected static String[] toAbsolutePaths( File[] aFiles ) {
      String[] asPaths = FileUtil.toAbsolutePaths( aFiles );
      // Sorting makes argument order independent of the input array order.
      Arrays.sort( asPaths );
      return asPaths;
   }

   /**
    * Creates formatting attribute for Synergy console command. In returned string all passed format properties are
    * separated with '|' character inside double quotes. Every format property can be single property name, property
    * variable or Synergy format string.
    * @param formatProperties - properties for Synergy output format
    * @return formatted attribute ready to use it in command line
    */
   protected static String getFormatParam( String[] formatProperties ) {
      return getFormatParam( formatProperties, true );
   }

   /**
    * Creates formatting attribute for Synergy console command. In returned string all passed format properties are
    * separated with '|' character. Every format property can be single property name, property variable or Synergy
    * format string.
    * @param formatProperties format properties
    * @param bQuote <code>true</code> to quote formatted param
    * @return formatted attribute string
    */
   protected static String getFormatParam( String[] formatProperties, boolean bQuote ) {
      // For example, {"name", "version"} gives name|version, wrapped in quotes when bQuote is
      // true.
      String sFormat = concatenate( formatProperties, String.valueOf( FORMAT_SEP ) );
      return bQuote ? quote( sFormat ) : sFormat;
   }

   /**
    * Splits line formatted according to Synergy formatting rules at the '|' separator characters.
    * @param sOutputLine output line
    * @return split properties
    */
   protected static String[] splitFormattedLine( String sOutputLine ) {
      // Empty fields are kept, unlike String.split. "a||b" gives ["a", "", "b"], "a|" gives ["a",
      // ""], and a line without '|' gives the whole line.
      int l = 0;
      int r = sOutputLine.indexOf( FORMAT_SEP );
      if( r < 0 ) {
         return new String[]{ sOutputLine };
      }

      List<String> tokens = new ArrayList<String>();
      for( final int length = sOutputLine.length(); l <= length && r >= l; ) {
         tokens.add( sOutputLine.substring( l, r ) );

         l = r + 1;
         r = sOutputLine.indexOf( FORMAT_SEP, l );
         if( r == -1 ) {
            r = sOutputLine.length();
         }

      }

      return tokens.toArray( new String[tokens.size()] );
   }

   /**
    * No separator goes before the first entry. An empty array gives "".
    */
   private static String concatenate( String[] asEntries, String sSeparator ) {
      int index = 0;
      StringBuilder sb = new StringBuilder();
      for( String asEntry : asEntries ) {
         if( index > 0 ) {
            sb.append( sSeparator );
         }
         sb.append( asEntry );
         index++;
      }
      return sb.toString();
   }
}
