package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;

/**
 * Something that has a location (testable input and source range) and keeps the location
 * attributes computed for it.
 */
public interface IAttributedLocationOwner {

  public ITestableInput getTestableInput();

  public ISourceRange getSourceRange();

  /**
   * Gives the attribute stored under the key by addAttribute.
   */
  public String getAttribute( String sKey );

  /**
   * Stores a computed attribute so that later getAttribute calls with the same key return it.
   */
  public void addAttribute( String sKey, String sValue );

}
