package com.ellelia.xtest.common.ui;

import java.io.File;
import java.net.URL;

/**
 * A common interface for Browser services.
 */
public interface IBrowser
{
  /**
   * Displays a local file.
   *
   * @param fileObject The file to display.
   */
  void showFile( File fileObject );

  /**
   * Displays a page given by a String.
   *
   * @param sURL The String containing the URL to display.
   */
  void showPage( String sURL );

  /**
   * Displays a page given by an URL object.
   *
   * @param helpURL The URL object containing the URL to display.
   */
  void showPage( URL helpURL );
}
