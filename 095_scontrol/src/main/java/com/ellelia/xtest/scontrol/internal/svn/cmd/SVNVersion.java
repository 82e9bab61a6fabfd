/*
 * Asks the svn client for its version with "--version -q" and caches the trimmed output per
 * executable in a static map, so later calls skip running it. isNewWC compares that string against
 * the prefixes 1.0. to 1.6.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class SVNVersion extends SVNCommand {

  private static final Map<String, String> _VERSIONS = new HashMap<String, String>();

  public SVNVersion(final IScmPreferences prefs) {
    super("", null, null, prefs);
    // Turns off the base class's version check for this command.
    setSkipVersionCheck(true);
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getId()
   */
  @Override
  protected String getId() {
    return "version";
  }

  public String getVersion() throws SourceControlException {
    // The cache key is the executable path, so different executables are cached separately.
    String sVersion = _VERSIONS.get(getSvnExe());
    if (sVersion != null) {
      return sVersion;
    } else {
      super.executeCommand();
      sVersion = getStdOut().trim();
      _VERSIONS.put(getSvnExe(), sVersion);
      return sVersion;
    }
  }

  /*
   * Returns true when the svn client version is newer than 1.6.
   */
  public boolean isNewWC() throws SourceControlException {
    final String sVersion = getVersion();
    final String sFormat = "1.{0}.";
    // "1.6.17" matches "1.6." and gives false, while "1.14.2" matches none of the prefixes ("1.1."
    // differs at the fourth character) and gives true.
    for (int i = 0; i <= 6; i++) {
      if (sVersion.startsWith(MessageFormat.format(sFormat, String.valueOf(i)))) {
        return false;
      }
    }
    return true;
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getCommand()
   */
  public String[] getCommand() {
    return new String[] {getSvnExe(), "--version", "-q"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
