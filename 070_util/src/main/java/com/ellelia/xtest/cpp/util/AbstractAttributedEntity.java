package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.common.api.IAttributedEntity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of entities holding attributes; the attributes keep the order they were added in.
 */
public abstract class AbstractAttributedEntity implements IAttributedEntity {

  /**
   * The LinkedHashMap keeps insertion order; adding an existing key again replaces its value but
   * keeps its first position.
   */
  private final Map<String, String> _attributes = new LinkedHashMap<String, String>();

  @Override
  public synchronized void addAttribute( String sKey, String sValue ) {
    _attributes.put( sKey, sValue );
  }

  @Override
  public synchronized String getAttribute( String sKey ) {
    return _attributes.get( sKey );
  }

  @Override
  public synchronized Set<String> getAttributeNames() {
    // Returns a read-only copy, so later additions don't show in it and callers can't change the
    // attributes through it.
    return Collections.unmodifiableSet( new LinkedHashSet<String>( _attributes.keySet() ) );
  }
}
