package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.IAttributedEntity;

import java.util.Map;
import java.util.Set;

/**
 * It represents one step in a path in a static analysis problem trace.
 *
 */
public interface IPathElement extends IAttributedEntity {

  /**
   * Shared zero-length array to use in place of null, for example for an element with no children.
   */
  public static final IPathElement[] EMPTY = new IPathElement[0];
  
  public String getDescription();

  public IResultLocation getLocation();

  public IPathElement[] getChildren();

  public void addAttribute( String name, String value );

  public Map<String, String> getAttributes();

  public Set<String> getAttributeNames();

  public String getAttribute( String name );
}
