/*
 * Holds properties in memory and moves them to and from one file on load and save, creating the
 * file on first load when it is missing.
 */
package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Implementation of IPropertiesStorage which loads and stores data in a file.
 */
public class FilePropertiesStorage implements IPropertiesStorage{

  /** Name of file. */
  protected String _sFileName = null;

  /** Object storing properties in memory. */
  protected Properties _props = null;

  /**
   * Constructor.
   * @param sFileName name of file to load/store
   */
  public FilePropertiesStorage( String sFileName ){
    _sFileName = sFileName;
    _props = new Properties();
  }

  @Override
  public String getProperty( String sKey ){
    return _props.getProperty( sKey );
  }

  @Override
  public void setProperty( String sKey, String sValue ){
    _props.setProperty( sKey, sValue );
  }

  @Override
  public void load() throws IOException{
    if( _sFileName == null ) {
      throw new IOException( "File name not specified." );
    }
    
    File propertiesFile = new File( _sFileName );
    // A path that exists but is not a regular file is refused instead of being read.
    if( propertiesFile.exists() ){
      
      if( ! propertiesFile.isFile() ){
        throw new IOException( _sFileName + " exists but isn't file. Can't load and store properties." ); //$NON-NLS-1$
      }
      
    } else {
      
      propertiesFile.createNewFile();
      
    }
    FileInputStream in = null;
    try{
      in = new FileInputStream( _sFileName );
      // Properties.load adds to the entries already in memory, so keys set before load stay unless
      // the file overrides them.
      _props.load( in );
    }
    finally{
      IOUtils.close( in );
    }
  }

  @Override
  public void save() throws IOException{
    if( _sFileName == null ) {
      throw new IOException( "File name not specified" );
    }
    FileOutputStream out = null;
    try{
      out = new FileOutputStream( _sFileName );
      // Rewrites the whole file from memory with no header comment.
      _props.store( out, null );
    }
    finally{
      IOUtils.close( out );
    }
  }

  @Override
  public void clean(){
    // Drops only the in-memory entries; the file stays as it is until the next save.
    _props = new Properties();
  }
}
