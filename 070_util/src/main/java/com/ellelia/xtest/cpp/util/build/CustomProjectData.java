package com.ellelia.xtest.cpp.util.build;

import java.util.Collections;
import java.util.Map;

/**
 * Data given for a project of the build: e.g. <code>compiler_id</code> (the compiler
 * configuration of its files) and <code>psrc</code> (';'-separated engine configuration files).
 */
public class CustomProjectData {

  private final String _sProjectName;
  private final Map<String, String> _properties;

  public CustomProjectData( String sProjectName, Map<String, String> properties ) {
    _sProjectName = sProjectName;
    // The map is kept as given, not copied, so the read-only view returned below shows any later
    // change to it.
    _properties = properties;
  }

  public String getProjectName() {
    return _sProjectName;
  }

  public Map<String, String> getProjectDataProperties() {
    return Collections.unmodifiableMap( _properties );
  }
}
