/*
 * IOException for serialization failures, so it passes through methods that declare IOException;
 * IMemento.restoreObject declares it.
 */
package com.ellelia.xtest.repository.impl;

import java.io.IOException;

public class SerializationException
  extends IOException
{
  public SerializationException( String sMessage )
  {
    super( sMessage );
  }

  private static final long serialVersionUID = -6846477046992426923L;
}
