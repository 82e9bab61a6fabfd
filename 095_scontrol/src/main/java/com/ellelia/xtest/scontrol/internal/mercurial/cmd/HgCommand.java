/*
 * Base for Mercurial commands. It holds the preferences and the files a command works on and
 * chooses the directory hg runs in. It also builds the first two arguments every subcommand starts
 * with. Subclasses append options and the paths from getWorkspacePaths(), which are relative to
 * the run directory set in the constructor. executeCommand() turns a non-zero exit with error
 * output into a SourceControlException.
 */
package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.process.CommandLineUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.mercurial.HgSubmodules;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base command of Hg commands.
 */
public abstract class HgCommand extends VCMCommand {

  private final IScmPreferences _preferences;
  /**
   * Root given at construction; the run directory may differ from it.
   */
  protected File _workspace = null;
  /**
   * Files the command targets; null only when the preferences-only constructor is used.
   */
  protected File[] _aFiles = null;

  /**
   * Useful string constant which represent that change has not been committed yet.
   */
  public static final String NOT_COMMITTED = "0000000000000000000000000000000000000000";
  private static final String HG = "hg";
  private static final String HG_EXE = "hg.exe";

  protected HgCommand( IScmPreferences preferences ) {
    _preferences = preferences;
  }

  protected HgCommand( IScmPreferences preferences, String sWorkspaceRoot ) {
    // An empty array still goes through the root-directory lookup, with an empty file list.
    this( preferences, sWorkspaceRoot, new File[0] );
  }

  protected HgCommand( IScmPreferences preferences, String sWorkspaceRoot, File ... aFiles ) {
    _preferences = preferences;
    _aFiles = aFiles;
    _workspace = new File( sWorkspaceRoot );
    String runDirectory = sWorkspaceRoot;
    // A null file array leaves the run directory at the workspace root itself.
    if( aFiles != null ) {
      File rootDir = HgSubmodules.getRootDir( _workspace, Arrays.asList( aFiles ) );
      runDirectory = rootDir.getAbsolutePath();
    }
    setRunDirectory( runDirectory );
  }

  public static String getDefaultExecutable() {
    return USystem.isWindowsOS() ? HG_EXE : HG;
  }

  public static String getExecutable( IScmPreferences preferences ) {
    // A client setting stored under the key "hg" replaces the default executable name.
    String sExec = preferences.getClientSettings( HG );
    return sExec != null ? sExec : getDefaultExecutable();
  }

  @Override
  protected IScmPreferences getPreferences() {
    return _preferences;
  }

  @Override
  public int executeCommand() throws SourceControlException {
    int exitCode = super.executeCommand();
    // A non-zero exit with empty stderr is not thrown but returned, so callers then parse whatever
    // stdout holds.
    if( exitCode != 0 ) {
      String sError = getStdErr();
      if( UString.isNonEmpty( sError ) ) {
        throw new SourceControlException( getStdErr() );
      }
    }
    return exitCode;
  }

  @Override
  protected String[] prepareCommandLine( final String[] asCommand ) {
    // Only on Windows is the argument array rewritten for the command shell; elsewhere it is
    // passed unchanged.
    if( SystemInfoUtil.isWindowsOS() ) {
      return CommandLineUtil.prepareCmdLine( asCommand );
    }
    return asCommand;
  }

  protected List<String> getBaseCommand() {
    // Returned as a fresh mutable list because every subclass appends options and paths to it.
    List<String> cmds = new LinkedList<String>();
    cmds.add( getExecutable( _preferences ) );
    cmds.add( getId() );
    return cmds;
  }

  protected List<String> getWorkspacePaths() {
    String runDir = getRunDirectory();
    // An empty list here leaves hg to act on the run directory as a whole.
    if( UArrays.isEmpty( _aFiles ) || runDir == null ) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<String>( _aFiles.length );
    for( File file : _aFiles ) {
      String sLocalPath = file.getAbsolutePath();
      // Files with no path relative to the run directory are skipped silently, so the result can
      // be shorter than _aFiles.
      String sRelativePath = SourceControlUtil.getRelativePath( sLocalPath, runDir, true );
      if( sRelativePath != null ) {
        result.add( sRelativePath );
      }
    }
    return result;
  }
}
