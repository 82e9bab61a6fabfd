package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.File;

/**
 * This command updates the workspace to sync with accurev server.
 */

public class ARUpdate extends ARFileCommand{

  private static final String MERGE_ON_UPDATE_FLAG = "-m"; //$NON-NLS-1$
  private static final String UPDATE = "update"; //$NON-NLS-1$

  public ARUpdate(ARSourceControl scontrol, File file) {
    super(scontrol, file);
    // For a directory the command runs inside it so the update applies to that workspace tree.
    if(file.isDirectory()){
      setRunDirectory(file.getAbsolutePath());
    }
  }


  @Override
  protected String[] getCommand() {
    //For automatic merging we need to add -m option here.
    return getFullCommand(new String[]{UPDATE, MERGE_ON_UPDATE_FLAG});
  }

  @Override
  protected String getId() {
    return UPDATE;
  }
}
