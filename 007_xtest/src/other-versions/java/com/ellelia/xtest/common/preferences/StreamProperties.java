/*
 * Sorted properties store whose loading goes through UProperties.load, while listing and storing
 * first convert the entries with toProperties and hand the result to the standard Properties list
 * and store methods; the second constructor passes an existing instance to the superclass as its
 * defaults.
 */
package com.ellelia.xtest.common.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

class StreamProperties extends ParasoftSortedProperties
{
  StreamProperties()
  {
  }

  StreamProperties(StreamProperties defaults)
  {
    super(defaults);
  }
  
  void list(PrintStream out)
  {
    toProperties().list(out);
  }
  
  void list(PrintWriter out)
  {
    toProperties().list(out);
  }
  
  // Overridden methods in order to call UProperties methods
  @Override
  public void load( InputStream instream ) throws IOException
  {
    UProperties.load(this, instream);
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public void store( OutputStream out, String header ) throws IOException  
  {
    // Saving uses the converted Properties object, so its own store writes the header and the
    // entries.
    toProperties(true).store(out, header);
  }
}
