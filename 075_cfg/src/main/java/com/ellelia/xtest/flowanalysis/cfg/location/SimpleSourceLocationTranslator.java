package com.ellelia.xtest.flowanalysis.cfg.location;

import com.ellelia.xtest.common.SourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ResultLocation;

import java.io.File;
import java.util.Map;

/**
 * Just searches an ITestableInput connected with file<br>
 * and use the information from source location.
 */
public class SimpleSourceLocationTranslator implements ISourceLocationTranslator {

  /**
   * Looked up by File equality, which compares path names, so a location's file must be written in
   * the same path form as the map key to be found.
   */
  private final Map<File, ? extends ITestableInput> _inputsMap;

  /**
   * The map is kept, not copied; later changes to it change what is found.
   */
  public SimpleSourceLocationTranslator( Map<File, ? extends ITestableInput> inputsMap ) {
    _inputsMap = inputsMap;
  }

  @Override
  public IResultLocation toResultLocation( SourceLocation sourceLocation ) {
    // A null location and a file missing from the map both give null rather than an exception.
    if ( null != sourceLocation ) {
      ITestableInput input = _inputsMap.get( sourceLocation.getFile() );
      if ( input != null ) {
        // Lines and offsets are passed on unchanged.
        return new ResultLocation( input, new SourceRange( sourceLocation.getStartLine(),
                                                           sourceLocation.getStartLineOffset(),
                                                           sourceLocation.getEndLine(),
                                                           sourceLocation.getEndLineOffset() ) );
      }
    }
    return null;
  }

}
