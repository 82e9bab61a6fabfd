package com.ellelia.xtest.common.api;

import java.io.File;
import java.util.Properties;
import java.util.Set;

/**
 * Testable input of a plain file.
 */
public class FileTestableInput implements IFileTestableInput
{
  private final File _file;
  private final Properties _attributes = new Properties();

  public FileTestableInput( File file )
  {
    _file = file;
  }

  public File getFileLocation()
  {
    return _file;
  }

  public String getName()
  {
    return _file.getName();
  }

  /** @return the default encoding of this platform */
  public String getEncoding()
  {
    // Read on each call, so the result follows the system property, not the file's content.
    return System.getProperty( "file.encoding" ); //$NON-NLS-1$
  }

  public void addAttribute( String sKey, String sValue )
  {
    // A null value removes the key, since Properties cannot store null values.
    if( sValue == null ) {
      _attributes.remove( sKey );
    } else {
      _attributes.setProperty( sKey, sValue );
    }
  }

  public String getAttribute( String sKey )
  {
    return _attributes.getProperty( sKey );
  }

  public Set<String> getAttributeNames()
  {
    return _attributes.stringPropertyNames();
  }

  @Override
  public boolean equals( Object obj )
  {
    // Two inputs are equal when their files are equal. Attributes are not compared.
    return ( obj instanceof FileTestableInput ) && _file.equals( ( (FileTestableInput)obj )._file );
  }

  @Override
  public int hashCode()
  {
    return _file.hashCode();
  }

  @Override
  public String toString()
  {
    return _file.getPath();
  }
}
