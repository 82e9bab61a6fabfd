/*
 * Builds and runs a "cat" command that writes one version of a depot file to standard output,
 * which getFileContent returns as a stream. The depot name is resolved once in the constructor
 * from the path's stream. The element is addressed by its element id when that is positive, and by
 * its quoted depot-relative path otherwise.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Outputs full content of a file to stdout.
 */
public class ARCat extends ARFileCommand {

  private String _sDepot = null;
  private String _sVersion = null;

  public ARCat(ARSourceControl sc, ARPath path, String sVersion) {
    super(sc, path);
    _sVersion = sVersion;

    // A lookup failure is only logged; _sDepot stays null and getCommand then leaves the -p flag
    // out.
    try {
      _sDepot = sc.getStreamsCache().getDepotName(path.getStream());
    } catch (SourceControlException e) {
      Logger.getLogger().warn(e);
    }
  }

  public InputStream getFileContent() throws SourceControlException {
    executeCommand();
    return getStdOutStream();
  }

  @Override
  protected String[] getCommand() {
    ARPath path = getRepositoryPath();

    List<String> cmd = new ArrayList<>();
    cmd.add(CAT);
    cmd.add(VERSION_FLAG);
    cmd.add(_sVersion);

    if (UString.isNonEmptyTrimmed(_sDepot)) {
      cmd.add(DEPOT_FLAG);
      cmd.add(_sDepot);
    }

    int elementId = path.getElementId();
    if (elementId > 0) {
      cmd.add(EID_FLAG);
      cmd.add(String.valueOf(elementId));
    } else {
      cmd.add(getQuotedDepotRelativePath(path));
    }

    String[] asCmd = cmd.toArray(new String[cmd.size()]);
    return getFullCommand(asCmd);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getId() {
    return CAT;
  }

  private static final String CAT = "cat";

}
