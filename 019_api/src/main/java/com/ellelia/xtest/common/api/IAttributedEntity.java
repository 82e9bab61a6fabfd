package com.ellelia.xtest.common.api;

import java.util.Set;

/**
 * An entity carrying named string attributes.
 */
public interface IAttributedEntity
{
  /**
   * Sets the attribute; a <code>null</code> value removes it.
   */
  void addAttribute( String sKey, String sValue );

  /** @return value of the attribute or <code>null</code> if not set */
  String getAttribute( String sKey );

  /** @return names of the set attributes */
  Set<String> getAttributeNames();
}
