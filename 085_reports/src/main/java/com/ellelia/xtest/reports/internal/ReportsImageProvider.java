package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.base.nls.LocalizedResourcesProvider;
import com.ellelia.xtest.common.base.nls.loaders.ClassResourceLoader;
import com.ellelia.xtest.common.base.nls.loaders.IntlResourceProvider;

import java.net.URL;

/**
 * Provides access to images hold in reports project
 */
public final class ReportsImageProvider extends LocalizedResourcesProvider {
  private static ReportsImageProvider _INSTANCE = null;

  /** The path of images used in this project. */
  private static final String IMAGE_DIR = "/com/ellelia/xtest/reports/img/"; //$NON-NLS-1$

  /**
   * Images are loaded as class resources under IMAGE_DIR, relative to this class's class loader.
   */
  private ReportsImageProvider() {
    super( IMAGE_DIR, new IntlResourceProvider.IResourceLoader[] { new ClassResourceLoader( ReportsImageProvider.class ) } );
  }

  /**
   * Returns a singleton instance of the image provider.
   */
  public static synchronized ReportsImageProvider getInstance() {
    if( _INSTANCE == null ) {
      _INSTANCE = new ReportsImageProvider();
    }
    return _INSTANCE;
  }

  /**
   * Gets localized URL of the image.
   * 
   * @param sImageName the key image.
   * @return image URL.
   */
  public URL getURL( String sImageName ) {
    // A missing image is logged as a warning and returned as null. Callers have to handle null.
    URL url = getLocalizedURL( sImageName );

    if( null == url ) {
      Logger.getLogger().warnTrace( "Can not create url for: " + sImageName );
    }

    return url;
  }
}
