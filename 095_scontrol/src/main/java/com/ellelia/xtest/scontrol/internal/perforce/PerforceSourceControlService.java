/*
 * Describes Perforce to the source-control registry under key "perforce" and name "Perforce", with
 * "p4" as the last descriptor argument.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

public class PerforceSourceControlService implements ISourceControlService {

  public static final String KEY = "perforce"; //NON-NLS-1$
  
  static final String NAME = "Perforce"; //NON-NLS-1$

  @Override
  public SourceControlDescriptor getDescriptor() {
    return DESCRIPTOR;
  }
  
  /**
   * Built once when the class loads, with its own factory, and returned as the same instance by
   * every getDescriptor call.
   */
  static final SourceControlDescriptor DESCRIPTOR = new SourceControlDescriptor( NAME, KEY, new PerforceSourceControlFactory(), "p4" ); //NON-NLS-1$
}
