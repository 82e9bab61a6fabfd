/*
 * Store and retrieval policy pair that adds close() for shutting the policy down after use.
 */
package com.ellelia.xtest.repository.api;

public interface ISerializationPolicy
  extends IStorePolicy, IRetrievalPolicy
{
  public void close();
}
