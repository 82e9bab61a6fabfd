/*
 * Wraps one coverage log file given on the command line, plus string attributes that callers may
 * attach. Identity rests on the file alone, so two scopes over the same path are interchangeable
 * in hash-based collections.
 */
package com.ellelia.xtest.cpp.scope.coverage;

import com.ellelia.xtest.cpp.api.scope.ICoverageLogScope;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CoverageLogScope implements ICoverageLogScope {

  /**
   * A put replaces any earlier value for the same key; getAttribute returns null for a key that
   * was never added.
   */
  private final Map<String, String> _attributes;

  private final File                _clog;

  public CoverageLogScope( File clogFile ) {
    _clog = clogFile;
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
    return _clog.getName();
  }

  public File getCoverageLog() {
    return _clog;
  }

  @Override
  public int hashCode() {
    // Attributes do not affect hashCode or equals. File equality compares abstract pathnames, so
    // "a/x.clog" and "./a/x.clog" count as different scopes.
    return _clog.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if (!(obj instanceof CoverageLogScope)) {
      return false;
    }
    return _clog.equals( ((CoverageLogScope)obj)._clog );
  }
}
