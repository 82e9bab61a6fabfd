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

  /**
   * Single instance, so every caller shares one image cache.
   */
  private static final UCommonImageProvider _INSTANCE = new UCommonImageProvider();

  /**
   * Cache by path. It is only touched inside the synchronized getImage, which guards it.
   */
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
      // A missing image is cached too, with a null URL. The warning is therefore logged once per
      // path, and callers never get null.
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
    // A new decorated image is built on every call; only the base and overlay images are cached.
    // The result keeps the base path.
    return new XTestImage( sPath, base.getURL(), aOverlays );
  }

  /**
   * @param sProtocol protocol of the provider of the test configuration (user, builtin, dtp, ...)
   * @param bFavorite <code>true</code> for a favorite configuration
   * @param bRun <code>true</code> for a configuration run recently
   * @param bError <code>true</code> for a configuration that cannot be loaded
   * @return image of a test configuration
   */
  public IXTestImage getConfigImage( String sProtocol, boolean bFavorite, boolean bRun, boolean bError ) {
    java.util.List<String> decorations = new java.util.ArrayList<String>();
    // Any protocol other than user and builtin, including dtp or null, gets the team decoration.
    if( "user".equals( sProtocol ) ) { //$NON-NLS-1$
      decorations.add( "decorations/user.png" ); //$NON-NLS-1$
    } else if( "builtin".equals( sProtocol ) ) { //$NON-NLS-1$
      decorations.add( "decorations/builtin.png" ); //$NON-NLS-1$
    } else {
      decorations.add( "decorations/team.png" ); //$NON-NLS-1$
    }
    if( bFavorite ) {
      decorations.add( "decorations/favorite.png" ); //$NON-NLS-1$
    }
    if( bRun ) {
      decorations.add( "decorations/run.png" ); //$NON-NLS-1$
    }
    if( bError ) {
      decorations.add( "decorations/error_ovr.gif" ); //$NON-NLS-1$
    }
    // Decorations come in this order: provider, then favorite, run and error.
    return getDecoratedImage( "config.png", decorations.toArray( new String[decorations.size()] ) ); //$NON-NLS-1$
  }
}
