/*
 * Lists one directory through dm, optionally recursive, passing its absolute path for DMCommand to
 * make workset-relative.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd.dm;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;

import java.io.File;

public class DMList extends DMCommand {

  private static final String LIST = "list";

  public DMList(SDSourceControl scontrol, File dir, boolean bRecursive) throws SourceControlException {
    super(scontrol, getParams(bRecursive), dir.getAbsolutePath());
  }

  @Override
  protected boolean addAreaParam() {
    return false;
  }

  private static String[] getParams(boolean bRecursive) {
    return bRecursive ? new String[]{ LIST, "-R" } : new String[]{ LIST };
  }
}
