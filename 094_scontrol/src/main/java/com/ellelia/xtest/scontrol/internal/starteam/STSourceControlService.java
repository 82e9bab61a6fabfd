/*
 * Registers StarTeam as a source control service. A single static descriptor combines the display
 * name, the preferences key, the factory and the default SDK directory.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

public class STSourceControlService implements ISourceControlService {

  /**
   * Key under which StarTeam repository descriptions and the SDK directory setting are stored in
   * preferences.
   */
  public static final String KEY = "starteam";

  public static final String NAME = "StarTeam";

  @Override
  public SourceControlDescriptor getDescriptor() {
    return STSourceControlService.DESCRIPTOR;
  }

  /**
   * Built once at class initialization. STUtil.getDefaultSDK then runs PATH autodetection at that
   * time and yields either a detected directory or the placeholder message.
   */
  static final SourceControlDescriptor DESCRIPTOR = new SourceControlDescriptor( NAME,
                                                                                 KEY,
                                                                                 new STSourceControlFactory(),
                                                                                 STUtil.getDefaultSDK(),
                                                                                 "sdk" );
}
