/*
 * Value type for one explored path: a map from file name to visited line numbers, a status string
 * such as those PreconditionOutput compares, and an optional exception type. contains is a
 * line-coverage test that ignores status and exception type. equals and hashCode use all three
 * fields.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.flowanalysis.common.text.UString;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public class PreconditionPath{
  
  /**
   * The map is stored and returned as given, so callers share it with this object.
   */
  private HashMap<String, Set<Integer>> _path;
  

  private String _pathStatus;
  private String _exceptionType;
  
  public PreconditionPath(HashMap<String, Set<Integer>> path, String pathStatus ) {
    this(path, pathStatus, null);
  }
  
  public PreconditionPath(HashMap<String, Set<Integer>> path, String pathStatus, String exceptionType ) {
    _path = path;
    _pathStatus = pathStatus;
    _exceptionType = exceptionType;
  }
  
  public HashMap<String, Set<Integer>> getPath(){
    return _path;
  }
  
  public String getPathStatus() {
    return _pathStatus;
  }
  
  public String getExceptionType() {
    return _exceptionType;
  }
  
  /**
   * Files present only in this path are ignored; a file present only in the other is not
   * contained. Example: this {A:[1,2], B:[3]} contains other {A:[2]}, but not {A:[2], C:[9]}.
   */
  public boolean contains(PreconditionPath other) {
    HashMap<String, Set<Integer>> otherPath = other.getPath();
    
    Set<String> thisFileNames = _path.keySet();
    Set<String> otherFileNames = otherPath.keySet();
    
    // Fast reject: other cannot fit here if it names more files.
    if (otherFileNames.size() > thisFileNames.size()){
      return false;
    }
    
    for (String fileName : thisFileNames){
      if (!otherPath.containsKey(fileName)){
        continue;
      }

      Set<Integer> thisLines = _path.get(fileName);
      Set<Integer> otherLines = otherPath.get(fileName);
      
      // For a file in both paths, every line of the other must be among this path's lines.
      if (!thisLines.containsAll(otherLines)){
        return false;
      }
    }
    
    // Catches a file name in the other path that is missing here, even when both paths have the
    // same number of files.
    return thisFileNames.containsAll(otherFileNames);
  }
  
  @Override
  public int hashCode() {
    // Built from the same fields as equals, so equal paths hash alike.
    return Objects.hash(_path, _pathStatus, _exceptionType);
  }
  
  @Override
  public boolean equals(Object obj){
    if (!(obj instanceof PreconditionPath)){
      return false;
    }
    
    PreconditionPath other = (PreconditionPath) obj;
    
    if (!_path.equals(other._path)){
      return false;
    }
    
    if (!_pathStatus.equals(other._pathStatus)){
      return false;
    }
    
    // The exception type may be null, which the two-argument constructor passes, so it is compared
    // through UString.equals instead of calling equals on it.
    if (!UString.equals(_exceptionType, other._exceptionType)){
      return false;
    }
    
    return true;
  }
}
