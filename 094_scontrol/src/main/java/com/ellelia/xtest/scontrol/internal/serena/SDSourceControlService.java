package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

/**
 * Registers Serena Dimensions under KEY, which is also used to look up its repository
 * descriptions.
 */
public class SDSourceControlService implements ISourceControlService {

  public SourceControlDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

  /**
   * Unique ID of Serena Dimensions type.
   */
  static final String KEY = "serena";

  /**
   * User-friendly name
   */
  static final String NAME = "Serena Dimensions";

  /**
   *  Key used for the 'path to the client' preference.
   */
  private static final String CLIENT_KEY = "dmroot";

  /**
   * Declared after the constants it uses, so they are set before the descriptor is built.
   */
  static final SourceControlDescriptor DESCRIPTOR =
    new SourceControlDescriptor(NAME, KEY, new SDSourceControlFactory(), SDUtil.getDefaultClientSettings(), CLIENT_KEY);
}
