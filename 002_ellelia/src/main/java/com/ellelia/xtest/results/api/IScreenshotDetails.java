package com.ellelia.xtest.results.api;

/**
 * A screenshot taken by a functional test.
 */
public interface IScreenshotDetails {

  public String getSourceURL();

  /**
   * Height and width are strings, so callers must parse them before doing arithmetic.
   */
  public String getHeight();

  public String getWidth();

}
