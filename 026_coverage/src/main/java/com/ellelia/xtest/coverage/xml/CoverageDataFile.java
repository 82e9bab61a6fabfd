/*
 * Wraps one coverage storage file with its location properties and two flags. The updated flag is
 * set when setLocationProperties changes the properties and cleared only by resetIsUpdated. The
 * deleted flag is set by the first delete call. Equality, hash code and toString depend only on
 * the file.
 */
package com.ellelia.xtest.coverage.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;

public class CoverageDataFile {

  private final File _cvgDataFile;

  Properties _locationProperties;

  /**
   * Dirty flag; once set, only resetIsUpdated clears it.
   */
  boolean _updated;

  boolean _deleted;

  public CoverageDataFile( File cvgDataFile ) {
    this( cvgDataFile, null );
  }

  public CoverageDataFile( File cvgDataFile, Properties locationProperties ) {
    super();
    _cvgDataFile = cvgDataFile;
    _locationProperties = locationProperties;

    _updated = false;
    _deleted = false;
  }

  public InputStream getInputStream() throws FileNotFoundException {
    return new FileInputStream( _cvgDataFile );
  }

  public OutputStream getOutputStream() throws FileNotFoundException {
    return new FileOutputStream( _cvgDataFile );
  }

  public Path getRelativePathTo( Path dir ) {
    return dir.relativize( _cvgDataFile.toPath() );
  }

  public String getName() {
    return _cvgDataFile.getName();
  }

  public boolean isUpdated() {
    return _updated;
  }

  public void resetIsUpdated() {
    _updated = false;
  }

  public boolean isDeleted() {
    return _deleted;
  }

  /**
   * Repeated calls do nothing after the first. A warning is logged only if deletion failed and a
   * regular file still exists at the path.
   */
  public void delete() {
    if( _deleted ) {
      return;
    }

    _deleted = true;

    if( !_cvgDataFile.delete() && _cvgDataFile.isFile() ) {
      Logger.getLogger().warn( "Failed to remove coverage storage file: " + _cvgDataFile.toString() );
    }
  }

  public Properties getLocationProperties() {
    return _locationProperties;
  }

  /**
   * Comparison happens before "repRef" is removed, so properties differing only in repRef still
   * mark the file updated. The removal edits the caller's object. Null to non-null counts as a
   * change; non-null to null does too, since equals(null) is false.
   */
  public void setLocationProperties( Properties locationProperties ) {
    if( _locationProperties == null ) {
      _updated |= (locationProperties != null);
    } else if( !_locationProperties.equals( locationProperties ) ) {
      _updated = true;
    }

    if( locationProperties != null ) {
      locationProperties.remove( "repRef" );
    }

    _locationProperties = locationProperties;
  }

  /**
   * Two instances are equal when their File objects are equal, regardless of properties or flags.
   */
  @Override
  public boolean equals( Object other ) {
    if( this == other ) {
      return true;
    }

    if( other == null ) {
      return false;
    }

    if( getClass() != other.getClass() ) {
      return false;
    }

    return _cvgDataFile.equals( ((CoverageDataFile)other)._cvgDataFile );
  }

  @Override
  public int hashCode() {
    return _cvgDataFile.hashCode();
  }

  @Override
  public String toString() {
    return _cvgDataFile.getPath();
  }

}
