/*
 * Abstract properties type that adds stream loading and saving to ParasoftProperties; subclasses
 * choose the format, and the second constructor passes a defaults instance up to the superclass.
 */
package com.ellelia.xtest.preference.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Properties which provide load() and store() methods.
 */
public abstract class ParasoftStorableProperties extends ParasoftProperties
{
  protected ParasoftStorableProperties()
  {
    super();
  }

  protected ParasoftStorableProperties( ParasoftStorableProperties defaults )
  {
    super( defaults );
  }

  public abstract void load( InputStream is ) throws IOException;

  public abstract void store( OutputStream out , String header ) throws IOException;
}
