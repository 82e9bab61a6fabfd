package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.images.XTestImage;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the images shared by the user interface, by their path below the images folder
 * (e.g. <code>actions/copy.gif</code>).
 */
public final class UCommonImageProvider {

  private static final String IMAGES_FOLDER = "/com/ellelia/xtest/common/ui/images/"; //$NON-NLS-1$

  private static final UCommonImageProvider _INSTANCE = new UCommonImageProvider();

  private final Map<String, IXTestImage> _images = new HashMap<String, IXTestImage>();

  public static UCommonImageProvider getInstance() {
    return _INSTANCE;
  }

  private UCommonImageProvider() {
  }

  /**
   * @param sPath path of the image below the images folder
   * @return the image; its URL is <code>null</code> if no such image exists
   */
  public synchronized IXTestImage getImage( String sPath ) {
    IXTestImage image = _images.get( sPath );
    if( image == null ) {
      URL url = UCommonImageProvider.class.getResource( IMAGES_FOLDER + sPath );
      if( url == null ) {
        Logger.getLogger().warn( "Missing image: " + sPath ); //$NON-NLS-1$
      }
      image = new XTestImage( sPath, url );
      _images.put( sPath, image );
    }
    return image;
  }

  /**
   * @param sPath path of the base image
   * @param aDecorations paths of the images drawn over it
   * @return the decorated image
   */
  public IXTestImage getDecoratedImage( String sPath, String[] aDecorations ) {
    IXTestImage base = getImage( sPath );
    IXTestImage[] aOverlays = new IXTestImage[aDecorations.length];
    for( int i = 0; i < aDecorations.length; i++ ) {
      aOverlays[i] = getImage( aDecorations[i] );
    }
    return new XTestImage( sPath, base.getURL(), aOverlays );
  }
}
