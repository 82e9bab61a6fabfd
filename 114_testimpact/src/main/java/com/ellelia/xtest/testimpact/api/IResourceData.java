/*
 * One resource: a URI with a hash and a location reference.
 */
package com.ellelia.xtest.testimpact.api;

public interface IResourceData {

  public String getUri();

  public long getHash();
  
  public String getLocRef();
}
