package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;

/**
 * Interface wrapping entities containing location information, either results or results locations.
 */
public interface ILocationOwner extends IAttributedLocationOwner {
  /**
   * Returns owner of this location wrapper (i.e. attributed result).
   * 
   * @return owner of this location wrapper (i.e. attributed result)
   */
  public IAttributedEntity getProcessedEntity();

  /**
   * Returns <code>ITestableInput</code> instance of this result.
   * 
   * @return <code>ITestableInput</code> instance of this result
   */
  public ITestableInput getTestableInput();

  /**
   * Returns this result file source range.
   * 
   * @return this result file source range
   */
  public ISourceRange getSourceRange();

  /**
   * Retrieves value of a result's attribute with given key, or returns <code>null</code> if value with given key cannot
   * be found.
   * 
   * @param sKey key of an attribute
   * @return value of result's attribute
   */
  public String getAttribute( String sKey );

  /**
   * Adds the given key/value pair to the resource location attributes.
   * 
   * @param sKey the key to associate with this value.
   * @param sValue the attribute's value.
   */
  public void addAttribute( String sKey, String sValue );
}
