package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.common.ui.images.IXTestImage;

/**
 * This class provides some fundamental images used in application.
 * All images for buttons and widgets are stored in separated image providers.
 */
public class StatusImageProvider {

  public static final int CONN_OK = 0;

  public static final int NO_CONN = 1;

  public static final int CHECKING_CONN = 2;

  /**
   * Unknown and any unlisted status fall through to the default branch, which shows the same image
   * as the checking status.
   */
  public static final int UNKNOW_CONN = -1;

  /**
   * Loads suitable image for given connection status.
   *
   * @param status status of connection being processed.
   *
   * @return image for given status of connection.
   */
  public static IXTestImage getStatusImage( int status ) {
    // Images come from the shared provider by file name; the file extensions differ, so the names
    // must match the resources exactly.
    IXTestImage image = null;
    switch ( status ) {
      case CONN_OK:
        image = UCommonImageProvider.getInstance().getImage( "ok_conn.png" );
        break;
      case NO_CONN:
        image = UCommonImageProvider.getInstance().getImage( "no_conn.gif" );
        break;
      case CHECKING_CONN:
        image = UCommonImageProvider.getInstance().getImage( "refresh_conn.gif" );
        break;
      default:
        image = UCommonImageProvider.getInstance().getImage( "refresh_conn.gif" );
        break;
    }
    return image;
  }
}
