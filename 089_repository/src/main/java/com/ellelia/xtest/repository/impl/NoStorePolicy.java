/*
 * Store policy returning every object unchanged, exposed only as the INSTANCE singleton.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IStorePolicy;

public final class NoStorePolicy implements IStorePolicy {
  private NoStorePolicy() {}

  public Object replaceObject( Object object ) {
    return object;
  }

  public static final IStorePolicy INSTANCE = new NoStorePolicy();
}
