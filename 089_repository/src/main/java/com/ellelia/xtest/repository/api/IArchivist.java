/*
 * Declares storage addressed by a Locator, where the two-argument store and the one-argument
 * retrieve omit the per-call IStorePolicy or IRetrievalPolicy, and every method reports failure
 * through RepositoryException.
 */
package com.ellelia.xtest.repository.api;

import java.io.Serializable;

/**
 * This interface permits to archive data by storing it to a specified
 * location.
 */
public interface IArchivist
{
  public void store( Locator locator, Serializable object, IStorePolicy policy )
    throws RepositoryException;
  
  public void store( Locator context, Serializable object ) throws RepositoryException;

  public Object retrieve( Locator context, IRetrievalPolicy policy )
    throws RepositoryException;

  public Object retrieve( Locator context ) throws RepositoryException;

  public void invalidate( Locator context ) throws RepositoryException;

  public void flush() throws RepositoryException;

  public void close() throws RepositoryException;

  public void clear() throws RepositoryException;

  public void remove() throws RepositoryException;

}
