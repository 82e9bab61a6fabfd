/*
 * Publishes Synergy to the framework through one shared descriptor that pairs the display name
 * "Synergy/CM", the key "synergy", a factory instance and the string "ccm".
 */
package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

public class SynergySourceControlService implements ISourceControlService {

  /** Key of service */
  public static final String KEY = "synergy";

  /** Displayed name of service */
  static final String NAME = "Synergy/CM";

  static final SourceControlDescriptor DESCRIPTOR =
    new SourceControlDescriptor(
      NAME, KEY, new SynergySourceControlFactory(), "ccm");

  @Override
  public SourceControlDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

}
