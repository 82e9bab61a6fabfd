/*
 * Supplies a fixed table of default colors keyed by IColorRegistry.Colors. The table is built once
 * in a static initializer, shared by all instances, and falls back to gray for unmapped labels.
 * Separately, the static getColorRegistry lazily fetches and caches the registry supplied by the
 * running UUIApplication, which need not be an instance of this class.
 */
package com.ellelia.xtest.common.ui;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.application.UUIApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is registry of default color definitions of Uno UI.
 */
public class XColorRegistry implements IColorRegistry {


  /**
   * Cache for getColorRegistry, assigned under the class lock on the first call that finds it
   * null.
   */
  private static IColorRegistry _registry = null;

  private static Map<IColorRegistry.Colors, XColor> _colorMap = null;

  static {
    _colorMap = new HashMap<IColorRegistry.Colors, XColor>();

    _colorMap.put(Colors.BACKGROUND_COLOR, XColor.WHITE);
    _colorMap.put(Colors.FOREGROUND_COLOR, XColor.BLACK);
    _colorMap.put(Colors.GRAY_FOREGROUND_COLOR, XColor.GRAY);
    _colorMap.put(Colors.ERROR_FOREGROUND_COLOR, XColor.RED);
    _colorMap.put(Colors.OUTSIDE_SCOPE_COLOR, XColor.GAINSBORO);
    _colorMap.put(Colors.DISTINCTIVE_FOREGROUND_COLOR, XColor.MAROON);
    _colorMap.put(Colors.INACTIVE_FOREGROUND_COLOR, XColor.GRAY);
    _colorMap.put(Colors.TABLE_ACTIVE_CELL_BACKGROUND_COLOR, XColor.WHITE);
    _colorMap.put(Colors.TABLE_INACTIVE_CELL_BACKGROUND_COLOR, XColor.GRAY);
    _colorMap.put(Colors.TABLE_BORDER_COLOR, XColor.BLACK);
    _colorMap.put(Colors.CONTAINER_BORDER_COLOR, XColor.GRAY);
    _colorMap.put(Colors.HYPERLINK_COLOR, XColor.BLUE_LINK);
    _colorMap.put(Colors.INACTIVE_HYPERLINK_COLOR, XColor.GRAY);
    // The annotation entries use explicit RGB values rather than named XColor constants.
    _colorMap.put(Colors.FA_IMPORTANT_ANNOTATION_COLOR, new XColor( 191, 218, 218));
    _colorMap.put(Colors.FA_EXCEPTION_ANNOTATION_COLOR, new XColor( 228, 201, 228));
    _colorMap.put(Colors.FA_NORMAL_ANNOTATION_COLOR, new XColor( 223, 250, 250));
    _colorMap.put(Colors.VISIBLE_PATH_ELEMENT_ANNOTATION_COLOR, new XColor( 201, 228, 228));

  }

  @Override
  public XColor getXColor( Colors label ) {

    // A label missing from the map logs a warning trace and yields gray, so this method never
    // returns null.
    XColor mappedColor = _colorMap.get(label);
    if (mappedColor != null) {
      return mappedColor;
    }

    Logger.getLogger().warnTrace( new StringBuilder( "Cannot get default color for label: " ).append( label ).toString() );
    return XColor.GRAY;
  }

  // ---------------------------------------------- static methods ---------------------------------------------------

  /**
   * Return the default registry of colors.
   * @return the registry.
   */
  public static synchronized IColorRegistry getColorRegistry() {
    // Asks the application on first use; synchronization keeps concurrent first calls from racing
    // on the cached field.
    if ( _registry == null ) {
      _registry = UUIApplication.get().getColorRegistry();
    }
    return _registry;
  }

}
