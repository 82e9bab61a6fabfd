/*
 * Combines the result contract with named string attributes and declares the methods that add and
 * look them up.
 */
package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.IAttributedEntity;

import java.util.Set;

public interface IAttributedResult extends IResult, IAttributedEntity {

  public abstract void addAttribute( String name, String value );

  public abstract Set<String> getAttributeNames();

  public abstract String getAttribute( String name );

}
