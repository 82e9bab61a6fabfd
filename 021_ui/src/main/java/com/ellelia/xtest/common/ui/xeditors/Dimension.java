package com.ellelia.xtest.common.ui.xeditors;

/**
 * Width and height in pixels; -1 means "not set".
 */
public final class Dimension {

  /**
   * -1, meaning "not set", takes part in equals and hashCode like any other value.
   */
  public final int width;

  public final int height;

  public Dimension( int width, int height ) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  @Override
  public boolean equals( Object obj ) {
    return obj instanceof Dimension && ((Dimension)obj).width == width && ((Dimension)obj).height == height;
  }

  @Override
  public int hashCode() {
    // For example, 10x20 hashes to 31 * 10 + 20 = 330.
    return 31 * width + height;
  }

  @Override
  public String toString() {
    return width + "x" + height; //$NON-NLS-1$
  }
}
