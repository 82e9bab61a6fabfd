package com.ellelia.xtest.results.api;

import java.util.Set;

/**
 * A result that can carry extra name/value attributes.
 */
public interface IAttributedResult extends IResult {

  public abstract void addAttribute( String name, String value );

  public abstract Set<String> getAttributeNames();

  public abstract String getAttribute( String name );

}
