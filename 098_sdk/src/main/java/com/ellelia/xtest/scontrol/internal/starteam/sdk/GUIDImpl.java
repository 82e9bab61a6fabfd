/*
 * Wraps an SDK GUID so that two IGUID values can be compared through the SDK GUID's equals.
 */
package com.ellelia.xtest.scontrol.internal.starteam.sdk;

import com.ellelia.xtest.scontrol.internal.starteam.api.IGUID;
import com.starbase.util.GUID;

public class GUIDImpl implements IGUID {

  private final GUID _guid;

  public GUIDImpl(GUID guid_) {
    _guid = guid_;
  }

  /**
   * {@inheritDoc}
   */
  public boolean equalsRepositoryID(IGUID guid_) {
    // The argument must be a GUIDImpl; any other IGUID raises ClassCastException.
    return _guid.equals(((GUIDImpl)guid_)._guid);
  }

}
