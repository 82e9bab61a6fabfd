/*
 * Points to a source file and optionally a range inside it; the one-argument constructor leaves
 * the range null, so callers must handle a missing range.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.resource.api.IFile;

public class LocationInfo  {

  private final IFile _file;
  private final ISourceRange _sourceRange;

  public LocationInfo(IFile file) {
    this( file, null );
  }
  
  public LocationInfo(IFile file, ISourceRange sourceRange) {
    _file = file;
    _sourceRange = sourceRange;
  }
  
  public IFile getFile() {
    return _file;
  }
  
  public ISourceRange getSourceRange() {
    return _sourceRange;
  }
}
