package com.ellelia.xtest.common.path;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Implementation of a IPathContextStorage that creates IPathContext instances representing
 * the URI of a remote testable input.
 *
 */
public class RemoteContextStorage implements IPathContextStorage {

  /**
   * Construct the RemoteContext instance using the received path, or null if the path
   * doesn't represent a valid URI representation.
   * @see com.ellelia.xtest.common.path.IPathContextStorage#createFromPortableString(java.lang.String)
   */
  public IPathContext createFromPortableString( String sPortableString ) {
    try {
      URI uri = new URI( sPortableString );
      RemoteContext context = new RemoteContext( uri );
      return context;
    }
    catch( URISyntaxException ex ) {
      // Invalid syntax is logged and mapped to null, so callers must check the result.
      Logger.getLogger().error( new StringBuilder().append( "Unable to create URI : " ).append( ex.getLocalizedMessage() ).toString() );
      return null;
    }
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContextStorage#getIdentifier()
   */
  public String getIdentifier() {
    return IPathContext.CONTEXT_STORAGE_ID_REMOTE;
  }

  /**
   * @see com.ellelia.xtest.common.path.IPathContextStorage#toPortableString(com.ellelia.xtest.common.path.IPathContext)
   */
  public String toPortableString( IPathContext context ) {
    // Only RemoteContext is supported; any other type, including null, is logged and yields null.
    if( !(context instanceof RemoteContext) ) {
      Logger.getLogger().errorTrace( "Invalid instance of IPathContext" );
      return null;
    }
    // Uses toString, not the ASCII form that getPath returns, so the two may differ for non-ASCII
    // URIs.
    return ((RemoteContext)context).getURI().toString();
  }
}
