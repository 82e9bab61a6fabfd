/*
 * Registers VSS as a source-control service through one shared descriptor; its key also selects
 * the repository descriptions the recognizer scans.
 */
package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

/**
 * Source Control Plugin for VSS
 */
public class VSSSourceControlService implements ISourceControlService{

  /**
   * VSS source control key.
   */
  public final static String KEY = "vss"; //$NON-NLS-1$
  static final String NAME = "Visual SourceSafe"; //$NON-NLS-1$

  /**
   * Built once at class load, so every service instance returns this same descriptor and factory.
   */
  static final SourceControlDescriptor DESCRIPTOR = new SourceControlDescriptor( NAME, KEY, new VSSSourceControlFactory(),
                                                                                 "ss.exe" ); //$NON-NLS-1$

  public VSSSourceControlService(){
    // empty
  }

  public SourceControlDescriptor getDescriptor(){
    return DESCRIPTOR;
  }

}
