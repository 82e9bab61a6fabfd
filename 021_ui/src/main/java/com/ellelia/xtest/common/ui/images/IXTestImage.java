package com.ellelia.xtest.common.ui.images;

import java.net.URL;

/**
 * A toolkit neutral image: the user interface backend loads it from its URL (and draws the
 * overlays over it).
 */
public interface IXTestImage {

  /**
   * @return the id of the image (its path below the images folder)
   */
  String getId();

  /**
   * @return location of the image data, <code>null</code> if the image is missing
   */
  URL getURL();

  /**
   * @return the images drawn over this one, empty if none
   */
  IXTestImage[] getOverlays();
}
