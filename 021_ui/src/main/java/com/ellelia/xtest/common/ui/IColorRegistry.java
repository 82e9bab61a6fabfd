package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.common.XColor;

/**
 * Simple interface to retrieve the UI colors used throughout out the application
 * for styles, controls and so on.
 */
public interface IColorRegistry
{
  /**
   * The possible colors to be retrieved using this registry.
   */
  public static enum Colors
  {
    /**
     * These are only keys; which XColor each one maps to is decided by the IColorRegistry
     * implementation behind getXColor.
     */
    BACKGROUND_COLOR,
    FOREGROUND_COLOR,
    GRAY_FOREGROUND_COLOR,
    INACTIVE_FOREGROUND_COLOR,
    ERROR_FOREGROUND_COLOR,
    DISTINCTIVE_FOREGROUND_COLOR,
    OUTSIDE_SCOPE_COLOR,
    TABLE_ACTIVE_CELL_BACKGROUND_COLOR,
    TABLE_INACTIVE_CELL_BACKGROUND_COLOR,
    TABLE_BORDER_COLOR,
    CONTAINER_BORDER_COLOR,
    HYPERLINK_COLOR,
    INACTIVE_HYPERLINK_COLOR,
    FA_IMPORTANT_ANNOTATION_COLOR,
    FA_EXCEPTION_ANNOTATION_COLOR,
    FA_NORMAL_ANNOTATION_COLOR,
    VISIBLE_PATH_ELEMENT_ANNOTATION_COLOR
  };

  /**
   * <p>Returns the color associated with the passed key.</p>
   *
   * @param color key for retrieving the color
   * @return the color matching the given key
   */
  public XColor getXColor( Colors color );
}
