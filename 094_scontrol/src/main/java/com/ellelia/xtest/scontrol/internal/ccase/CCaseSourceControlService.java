package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

/**
 * The CCase source control service creation info provider.
 *
 *
 */
public class CCaseSourceControlService implements ISourceControlService {

  /** Source control key. */
  public static final String KEY = "ccase"; // NON-NLS-1 //$NON-NLS-1$

  /** The vendor name. */
  static final String NAME = "ClearCase"; // NON-NLS-1

  /**
   * {@inheritDoc}
   */
  @Override
  public SourceControlDescriptor getDescriptor() {
    // A single static descriptor is shared by every caller.
    return DESCRIPTOR;
  }

  /** The descriptor returned by this service provider. */
  static final SourceControlDescriptor DESCRIPTOR =
    new SourceControlDescriptor( NAME, KEY, new CCaseSourceControlFactory(), "cleartool" ); //$NON-NLS-1$
}
