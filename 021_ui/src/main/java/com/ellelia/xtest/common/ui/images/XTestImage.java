package com.ellelia.xtest.common.ui.images;

import java.net.URL;
import java.util.Arrays;

/**
 * An image given by its id and location, with optional overlays.
 */
public class XTestImage implements IXTestImage {

  /**
   * One shared empty array serves every image without overlays, since an empty array cannot be
   * changed.
   */
  private static final IXTestImage[] NO_OVERLAYS = new IXTestImage[0];

  private final String _sId;

  private final URL _url;

  private final IXTestImage[] _aOverlays;

  public XTestImage( String sId, URL url ) {
    this( sId, url, NO_OVERLAYS );
  }

  public XTestImage( String sId, URL url, IXTestImage[] aOverlays ) {
    _sId = sId;
    _url = url;
    // The given array is kept as is, not copied.
    _aOverlays = aOverlays;
  }

  @Override
  public String getId() {
    return _sId;
  }

  @Override
  public URL getURL() {
    return _url;
  }

  @Override
  public IXTestImage[] getOverlays() {
    // A copy is returned, so callers cannot change this image's overlays.
    return _aOverlays.clone();
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof XTestImage) ) {
      return false;
    }
    XTestImage other = (XTestImage)obj;
    // Equality compares the id and the overlays in order; the URL is not compared. The id must not
    // be null.
    return _sId.equals( other._sId ) && Arrays.equals( _aOverlays, other._aOverlays );
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal images hash alike.
    return 31 * _sId.hashCode() + Arrays.hashCode( _aOverlays );
  }

  @Override
  public String toString() {
    return _sId;
  }
}
