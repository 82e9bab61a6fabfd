package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.api.IBinaryTestableInput;

import java.net.URI;

/**
 * Binary (e.g. a compiled module) identified by its URI, its hash and a symbol in it.
 */
public class BinaryTestableInput implements IBinaryTestableInput {

  private final URI _uri;
  private final long _hash;
  private final String _symbolId;
  private final long _symbolHash;

  public BinaryTestableInput( URI uri, long hash, String symbolId, long symbolHash ) {
    _uri = uri;
    _hash = hash;
    _symbolId = symbolId;
    _symbolHash = symbolHash;
  }

  /**
   * @return the last segment of the path of the URI
   */
  @Override
  public String getName() {
    // A null URI or an opaque one such as mailto:x has no path, so the whole URI text is returned
    // ("null" for null).
    String sPath = (_uri == null) ? null : _uri.getPath();
    if( sPath == null ) {
      return String.valueOf( _uri );
    }
    int slash = sPath.lastIndexOf( '/' );
    // file:/a/b/lib.so gives lib.so; a path ending in a slash gives an empty name.
    return (slash >= 0) ? sPath.substring( slash + 1 ) : sPath;
  }

  @Override
  public URI getUri() {
    return _uri;
  }

  @Override
  public long getHash() {
    return _hash;
  }

  @Override
  public String getSymbolId() {
    return _symbolId;
  }

  @Override
  public long getSymbolHash() {
    return _symbolHash;
  }

  @Override
  public String toString() {
    // For example file:/a/lib.so#sym when a symbol is set.
    return String.valueOf( _uri ) + (_symbolId != null ? '#' + _symbolId : "");
  }
}
