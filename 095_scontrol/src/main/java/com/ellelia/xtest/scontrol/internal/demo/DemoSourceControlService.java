/*
 * Publishes one descriptor for the demo source control, tying its display name and key to a single
 * shared factory.
 */
package com.ellelia.xtest.scontrol.internal.demo;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

/**
 * Directory-based implementation of source control service.
 */
public class DemoSourceControlService implements ISourceControlService
{
  /**
   * @see ISourceControlService#getDescriptor()
   */
  public SourceControlDescriptor getDescriptor()
  {
    return DESCRIPTOR;
  }

  /**
   * Also serves as the vendor id of repository properties and as the key for looking up stored
   * descriptions.
   */
  static final String KEY  = "demo";
  static final String NAME = "Demo Source Control";

  static final SourceControlDescriptor DESCRIPTOR =
      new SourceControlDescriptor( NAME, KEY, new DemoSourceControlFactory(), null );
}
