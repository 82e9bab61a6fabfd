/*
 * Checked exception that wraps a parse failure's cause and collects, one at a time, the inputs
 * that could not be parsed.
 */
package com.ellelia.xtest.dupcode.api;

import com.ellelia.xtest.common.api.IFileTestableInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParserException extends Exception {
  
  private static final long serialVersionUID = 1L;

  private final List<IFileTestableInput>  _unparsedFiles  = new ArrayList<IFileTestableInput>();

  public ParserException( Throwable cause ) {
    super( cause );
  }

  public void addUnparsedFile( IFileTestableInput input ) {
    _unparsedFiles.add( input );
  }

  public List<IFileTestableInput> getUnparsedFiles() {
    // The view is backed by the live list, so files added after this call still show up in it.
    return Collections.unmodifiableList( _unparsedFiles );
  }


}
