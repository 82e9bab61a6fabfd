/*
 * Registers the demo backend under the key demo with a display name, returning one descriptor that
 * is built once when the class loads and shared by every call.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

public class DemoSourceControlService implements ISourceControlService {

  static final String KEY = "demo"; //$NON-NLS-1$

  static final String NAME = "Demo Source Control"; //$NON-NLS-1$

  @Override
  public SourceControlDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

  /**
   * The factory is created once here, so every source control of this backend comes from the same
   * instance.
   */
  static final SourceControlDescriptor DESCRIPTOR =
    new SourceControlDescriptor( NAME,
                                 KEY,
                                 new DemoSourceControlFactory(),
                                 null );
}
