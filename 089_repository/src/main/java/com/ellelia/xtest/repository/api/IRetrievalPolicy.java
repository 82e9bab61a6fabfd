/*
 * Turns an object read from storage into the object handed back.
 */
package com.ellelia.xtest.repository.api;

import java.io.IOException;

public interface IRetrievalPolicy
{
  public Object resolveObject( Object object )
    throws IOException;
}
