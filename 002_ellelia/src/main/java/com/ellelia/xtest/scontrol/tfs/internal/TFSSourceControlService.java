/*
 * Registers TFS with the source control framework through one static descriptor that combines the
 * display name, the "tfs" key used to look up TFS repositories in preferences, and a
 * TFSSourceControlFactory.
 */
package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

public class TFSSourceControlService implements ISourceControlService {

  static final String KEY = "tfs"; // NON-NLS-1
  static final String NAME = "Team Foundation Server"; // NON-NLS-1

  //---------------------- ISourceControlService

  public SourceControlDescriptor getDescriptor() {
    // Every call returns the same shared descriptor instance.
    return DESCRIPTOR;
  }

  //-------------------------- static

  static final SourceControlDescriptor DESCRIPTOR = new SourceControlDescriptor( NAME, KEY,
      new TFSSourceControlFactory(), null );

}
