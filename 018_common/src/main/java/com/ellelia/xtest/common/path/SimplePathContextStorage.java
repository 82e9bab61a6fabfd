package com.ellelia.xtest.common.path;

/** 
 * Implementation of an IPathContextStorage that creates SimplePathContext instances from the testable's path.
 * The portable string consists only of a testable path.
 * 
 */
public class SimplePathContextStorage implements IPathContextStorage {

  /**
   * Set by the caller instead of being a fixed constant, so one class can back several storage
   * ids.
   */
  private final String _sIdentifier;

  /**
   * Construct the storage using the received identifier.
   * @param sIdentifier Identifier returned by {@link #getIdentifier()}.
   */
  public SimplePathContextStorage( String sIdentifier ) {
    _sIdentifier = sIdentifier;
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContextStorage#toPortableString(com.ellelia.xtest.common.path.IPathContext)
   */
  public String toPortableString( IPathContext context ) {
    // Stores only the path, so the child chain and any File of a TestablePathContext are lost on a
    // round trip.
    return context.getPath();
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContextStorage#createFromPortableString(java.lang.String)
   */
  public IPathContext createFromPortableString( String sPortableString ) {
    // A null string throws IllegalArgumentException from AbstractPathContext.
    return new SimplePathContext( sPortableString );
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContextStorage#getIdentifier()
   */
  public String getIdentifier() {
    return _sIdentifier;
  }

}
