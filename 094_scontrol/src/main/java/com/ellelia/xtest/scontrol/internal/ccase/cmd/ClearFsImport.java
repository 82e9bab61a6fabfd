/*
 * Builds and runs a clearfsimport command that recursively imports local locations into a
 * repository path, with the VOB root as the run directory. The executable is taken from the
 * directory of the configured cleartool binary, and any failure is rethrown as an explained
 * exception that keeps the original message and cause.
 */
package com.ellelia.xtest.scontrol.internal.ccase.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.ccase.CCaseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for "clearfsimport" command.
 */
public class ClearFsImport extends VCMCommand
{
  public ClearFsImport(
    IScmPreferences preferences,
    String[] asLocations,
    String sVobRoot,
    String sRepositoryPath,
    String sComment )
  {
    _asLocations = asLocations;
    _sRepositoryPath = sRepositoryPath;
    _sComment = sComment;
    setRunDirectory( sVobRoot );

    // The clearfsimport path is fixed once here from the cleartool location, so later preference
    // changes do not move it.
    File cleartool = new File( CleartoolCommand.getCleartoolExecutable( preferences ) );
    File clearFsImport = new File( cleartool.getParent(), CMD );
    _sFullCmd = clearFsImport.getPath();
    _prefs = preferences;
  }


  @Override
  public int executeCommand() throws SourceControlException
  {
    try {
      return super.executeCommand();
    } catch( SourceControlException e ) {
      throw new ExplainedSourceControlException( e.getMessage(), e );
    }
  }


  @Override
  protected IScmPreferences getPreferences()
  {
    return _prefs;
  }


  @Override
  protected String[] getCommand()
  {
    final List<String> command = new ArrayList<String>( 6 );
    command.add( _sFullCmd );
    command.add( "-recurse" ); //$NON-NLS-1$
    command.add( "-nsetevent" ); //$NON-NLS-1$
    // The comment option is added only for a non-empty comment, and each argument, comment
    // included, is wrapped in double quotes.
    if( UString.isNonEmpty( _sComment ) ) {
      command.add( "-comment" ); //$NON-NLS-1$
      command.add( CCaseUtil.quote( _sComment ) );
    }
    for( String sLocation : _asLocations ) {
      command.add( CCaseUtil.quote( sLocation ) );
    }
    // The target repository path comes last, after every source location.
    command.add( CCaseUtil.quote( _sRepositoryPath ) );
    return command.toArray( new String[command.size()] );
  }


  @Override
  protected String getId()
  {
    return CMD;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////

  private String _sComment = null;
  private String _sFullCmd = null;
  private String[] _asLocations = null;
  private String _sRepositoryPath = null;
  private final IScmPreferences _prefs;

  private static final String CMD = "clearfsimport";//$NON-NLS-1$
}
