package com.ellelia.xtest.common.path;

/**
 * Factory for creating instances of {@link IPathContext} based on an identifier string 
 * that can be stored within a portable string.
 *  
 */
public interface IPathContextStorage {

  /**
   * Returns a portable representation of the received path context.
   * 
   * @param context Non-null path context to represent as a string.
   * @return Portable string representation of the received context.
   */
  public String toPortableString( IPathContext context );

  /**
   * Creates an IPathContext instance from a portable string formatted as returned by {@link #toPortableString(IPathContext)}.
   * @param sPortableString Path representation as would have been returned by {@link #toPortableString(IPathContext)}.
   * @return New path context instance.
   */
  public IPathContext createFromPortableString( String sPortableString );

  /**
   * Returns the identifier of this particular implementation of IPathContextStorage.
   * 
   * @return String that identifies this particular storage mechanism.
   */
  public String getIdentifier();
}
