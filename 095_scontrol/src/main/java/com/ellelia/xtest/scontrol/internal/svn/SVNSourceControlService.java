/*
 * Exposes Subversion to the service framework through a single shared descriptor. KEY also selects
 * SVN descriptions in the preferences.
 */
package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

/**
 * Implementation of {@code ISourceControlService} for Subversion services.
 */
public class SVNSourceControlService implements ISourceControlService {

  public static final String KEY = "svn";
  public static final String NAME = "Subversion";

  /**
   * @return descriptor for Subversion
   */
  @Override
  public SourceControlDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

  /**
   * Built once when the class loads, so every getDescriptor call returns this same instance and
   * factory.
   */
  static final SourceControlDescriptor DESCRIPTOR =
    new SourceControlDescriptor( NAME, KEY, new SVNSourceControlFactory(), KEY );

}
