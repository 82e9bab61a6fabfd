/*
 * Swaps an object for the one actually written to storage.
 */
package com.ellelia.xtest.repository.api;

import java.io.IOException;

public interface IStorePolicy
{
  public Object replaceObject( Object object )
    throws IOException;
}
