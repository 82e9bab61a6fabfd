/*
 * Pairs a qualified class name with its file and splits the name into package and short name.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

import com.ellelia.xtest.resource.api.IFile;

public class ClassInfo  {

  private final String _name;
  private final IFile _file;

  public ClassInfo(String name, IFile file) {
    _name = name;
    _file = file;
  }
  
  public String getName() {
    return _name;
  }
  
  public IFile getFile() {
    return _file;
  }
  
  /**
   * For "a.b.C" this gives "C"; a name with no dot, or whose only dot is its first character, is
   * returned whole.
   */
  public String getShortName() {
    int index = _name.lastIndexOf( '.' );
    return index > 0 ? _name.substring( index + 1 ) : _name;
  }
  
  /**
   * For "a.b.C" this gives "a.b"; a name without a dot gives "".
   */
  public String getPackage() {
    int index = _name.lastIndexOf( '.' );
    return index < 0 ? "" : _name.substring( 0, index );
  }
  
  @Override
  public String toString() {
    return "ClassInfo [_name=" + _name + "]";
  }
}
