/*
 * Publishes CVS as a source control kind through one shared static descriptor.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

public class CVSSourceControlService implements ISourceControlService {

  final static String KEY = "cvs";
  final static String NAME = "CVS"; //$NON-NLS-1$

  @Override
  public SourceControlDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

  /**
   * KEY and NAME are compile-time constants, so they are set before this initializer runs.
   */
  final static SourceControlDescriptor DESCRIPTOR = new SourceControlDescriptor( NAME, KEY, new CVSSourceControlFactory(), null );
}
