package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

/**
 * Checks whether a file is controlled, modified or ignored
 * 
 */
public class SVNStatus extends SVNCommand {

  public static final String STATUS_CMD = "status";

  /**
   * @param sPath
   * @param sUser name of SVN user, @c null if none
   * @param sPassword password of SVN user, @c null if none
   * @param prefs extension preferences
   */
  public SVNStatus(final String sPath, final String sUser, final String sPassword, final IScmPreferences prefs) {
    super(sPath, sUser, sPassword, prefs);
  }

  /**
   * Runs the command and derives the state from the first character of standard output only.
   */
  public Status getStatus() throws SourceControlException {
    executeCommand();
    return new Status(getStdOut());
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getCommand()
   */
  protected String[] getCommand() {
    // With -v, unmodified versioned files also print a line, so output is never empty for a
    // versioned path.
    return createCommand(new String[] {STATUS_CMD, "-v", quotedPath()});
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.svn.cmd.SVNCommand#getId()
   */
  protected String getId() {
    return STATUS_CMD;
  }

  /*
   * Status parsed from the first character of plain "svn status" output.
   */
  public static final class Status {

    /**
     * Added files count as not controlled because they are not yet committed.
     */
    private boolean _bControlled = false; // not '?' nor 'A'
    private boolean _bModified = false; // M is modified, R replaced, C conflict
    private boolean _bIgnored = false;

    private Status(final String sOutput) {
      // Empty output leaves every flag false.
      if (sOutput.length() > 0) {
        final char status = sOutput.charAt(0); // get first character
        // Only the first line's status column is read, so for a directory the result describes the
        // directory itself.
        _bControlled = ((status != '?') && (status != 'A'));
        _bModified = (status == 'M') || (status == 'R') || (status == 'C');
        _bIgnored = (status == 'I');
      }
    }

    public boolean isControlled() {
      return _bControlled;
    }

    public boolean isModified() {
      return _bModified;
    }

    public boolean isIgnored() {
      return _bIgnored;
    }

  }
}
