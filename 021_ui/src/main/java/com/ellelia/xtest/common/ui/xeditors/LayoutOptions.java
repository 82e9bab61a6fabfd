package com.ellelia.xtest.common.ui.xeditors;

/**
 * Additional layout options for factory creation methods.
 */
public final class LayoutOptions {

  /**
   * Creates instance with default spacing.
   */
  public LayoutOptions() {
    // Default spacing is 5 horizontally and 5 vertically.
    this(5, 5);
  }

  /**
   * Creates instance with possibility to set spacing.
   * @param hSpacing horizontal spacing
   * @param vSpacing vertical spacing
   */
  public LayoutOptions(int hSpacing, int vSpacing) {
    // Values are stored as given; no range check, so negative spacing is passed on to the factory.
    _hSpacing = hSpacing;
    _vSpacing = vSpacing;
  }

  /**
   * Returns horizontal space specified for created editor.
   * @return horizontal spacing
   */
  public int getHorizontalSpacing() {
    return _hSpacing;
  }

  /**
   * Returns vertical space specified for created editor.
   * @return vertical spacing
   */
  public int getVerticalSpacing() {
    return _vSpacing;
  }

  /**
   * Horizontal spacing for created control
   */
  private final int _hSpacing;

  /**
   * Vertical spacing for created control
   */
  private final int _vSpacing;
}
