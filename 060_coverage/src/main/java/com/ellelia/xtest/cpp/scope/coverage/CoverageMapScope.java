/*
 * Represents one static coverage .map file as a testable input, with optional string attributes.
 * CoverageScopeComputer adds one of these after the files of each map it reads. Equality and
 * hashing use only the map file, as in CoverageLogScope.
 */
package com.ellelia.xtest.cpp.scope.coverage;

import com.ellelia.xtest.cpp.api.scope.ICoverageMapScope;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CoverageMapScope implements ICoverageMapScope {

  /**
   * Holds one value per key; a second addAttribute with the same key overwrites the first.
   */
  private final Map<String, String> _attributes;

  private final File                _mapFile;

  public CoverageMapScope( File mapFile ) {
    _mapFile = mapFile;
    _attributes = new HashMap<String, String>();
  }

  public void addAttribute( String key, String value ) {
    _attributes.put( key, value );
  }

  public String getAttribute( String key ) {
    return _attributes.get( key );
  }

  public Set<String> getAttributeNames() {
    return _attributes.keySet();
  }

  public String getName() {
    return _mapFile.getName();
  }

  public File getMapFile() {
    return _mapFile;
  }

  /**
   * Hash and equality ignore the attributes. Two instances for the same pathname are equal even
   * when their attributes differ.
   */
  @Override
  public int hashCode() {
    return _mapFile.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if (!(obj instanceof CoverageMapScope)) {
      return false;
    }
    return _mapFile.equals( ((CoverageMapScope)obj)._mapFile );
  }

}
