package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public abstract class GitCommand extends VCMCommand{

  /**
   * Workspace
   */
  protected final File _workspace;
  
  private final File _file;
  private final IScmPreferences _preferences;
  /**
   * The platform is detected from the file separator, a backslash meaning Windows.
   */
  public static final boolean WINDOWS = "\\".equals(File.separator);
  /**
   * An all-zero hash is the revision git blame reports for uncommitted lines.
   */
  public static final String NOT_COMMITTED = "0000000000000000000000000000000000000000";
  
  public static final String GIT = "git";
  private static final String GIT_CMD = GIT + ".exe";

  /**
   * Returns default git command executable name.
   * @return "git.exe" on Windows, "git" otherwise
   */
  public static String getDefaultExecutable() {
    return WINDOWS ? GIT_CMD : GIT;
  }
  
  /**
   * Returns git output as string decoded in UTF-8 encoding.
   */
  @Override
  public String getStdOut() {
    byte[] stdOut = getOutputBuffer();
    // A null buffer means no output, so an empty string is returned.
    if( stdOut==null ) {
      return "";
    }
    try {
      return new String(getOutputBuffer(), 0, getOutputBufferLength(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Logger.getLogger().errorTrace(e);
    }
    // The fallback is reached only if UTF-8 decoding is unsupported, and then uses the default
    // decoding.
    return super.getStdOut();
  }

  /**
   * Returns git executable name defined in settings.
   * 
   * @param preferences 
   * 
   * @return git executable name.
   */
  public static String getExecutable(IScmPreferences preferences) {
    String sExecutable = preferences.getClientSettings(GIT);
    // A configured executable takes precedence over the platform default.
    return sExecutable != null ? sExecutable : getDefaultExecutable();
  }

  protected GitCommand(IScmPreferences prefs) {
    _file = null;
    _preferences = prefs;
    _workspace = null;  
  }
  
  protected GitCommand(IScmPreferences prefs, String sWorkspace) {
    _file = null;
    _preferences = prefs;
    _workspace = new File(sWorkspace);
    setRunDirectory(sWorkspace);
  }

  /**
   * Constructor
   * @param prefs Provides access to project settings, required to find 
   * path to the git executable.
   * @param sWorkspace Workspace.
   * @param file File used to invoke command.
   */
  protected GitCommand(IScmPreferences prefs, String sWorkspace, File file) {
    _file = file;
    _preferences = prefs;
    _workspace = new File(sWorkspace);
    
    String runDirectory = sWorkspace;
    if(file != null){
      // The command runs in the root of the repository or submodule that contains the file, so
      // relative paths and git state match that repository.
      File rootDir = GitSubmodules.getRootDir(_workspace, file);
      runDirectory = rootDir.getAbsolutePath();
    }
    setRunDirectory(runDirectory);
  }

  /**
   * Returns git scm preferences.
   */
  @Override
  protected IScmPreferences getPreferences() {
    return _preferences;
  }

  /**
   * Creates list of base commands with git command and command identifier object,
   * eg. "git" "status".
   * 
   * @return list of base commands with git command and command identifier object, 
   * eg. "git" "status".
   */
  protected List<String> getBaseCommand() {
    // The executable comes first and the subcommand id second, followed by arguments that
    // subclasses append.
    List<String> cmds = new LinkedList<>();
    cmds.add(getExecutable(_preferences));
    cmds.add(getId());
    return cmds;
  }
  
  /**
   * Gets path to file to add to commands arguments.
   * 
   * @return file path relative to the run directory, or its absolute path if it cannot be relativized.
   */
  protected String getPath() {
    // With no file, null is returned and callers either skip the path argument or use a fallback
    // flag.
    if( _file==null ) {
      return null;
    }
    String sLocalPath = _file.getAbsolutePath();
    String sRelativePath = SourceControlUtil.getRelativePath(sLocalPath, getRunDirectory(),true);
    //git accepts local path too
    return (sRelativePath != null) ? sRelativePath : sLocalPath;
  }
  
}
