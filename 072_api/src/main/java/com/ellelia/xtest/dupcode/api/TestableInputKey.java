/*
 * Identifies an input by its file alone: equality, hash code and text all come from the file,
 * while the input object is an optional attachment. Keys rebuilt from a path, as DupCodeToken does
 * when deserializing, start without an input.
 */
package com.ellelia.xtest.dupcode.api;

import com.ellelia.xtest.common.api.IFileTestableInput;

import java.io.File;

public final class TestableInputKey {

  private final File _file;
  private IFileTestableInput _input = null;

  public TestableInputKey( IFileTestableInput input ) {
    // getFileLocation is called on input first, so a null input fails here.
    this(input.getFileLocation());
    _input = input;
  }

  public TestableInputKey( File file ) {
    _file = file;
  }

  public IFileTestableInput getInput() {
    return _input;
  }

  public void setInput( IFileTestableInput input ) {
    // Only the first matching input is kept; later calls are ignored, and an input whose file
    // differs from this key's file is dropped without notice.
    if (_input != null) {
      return;
    }
    if (!_file.equals(input.getFileLocation())) {
      return;
    }
    _input = input;
  }

  public File getFile() {
    return _file;
  }

  /**
   * @return String representation of the object.
   */
  @Override
  public String toString() {
    return getFile().toString();
  }

  /**
   * @return Hash code of this object.
   */
  @Override
  public int hashCode() {
    return getFile().hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    TestableInputKey other = (TestableInputKey)obj;
    if( !_file.equals( other._file ) )
      return false;
    return true;
  }
}
