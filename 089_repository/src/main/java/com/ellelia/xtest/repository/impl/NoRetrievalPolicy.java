/*
 * Retrieval policy returning every object unchanged, exposed only as the INSTANCE singleton.
 */
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IRetrievalPolicy;

public final class NoRetrievalPolicy implements IRetrievalPolicy {
  private NoRetrievalPolicy() {}

  public Object resolveObject( Object object ) {
    return object;
  }

  public static final IRetrievalPolicy INSTANCE = new NoRetrievalPolicy();
}
