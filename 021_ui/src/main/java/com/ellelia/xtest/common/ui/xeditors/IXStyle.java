package com.ellelia.xtest.common.ui.xeditors;

/**
 * Interface providing constants for different styles of editors.
 */
public interface IXStyle {

  /** Plain text. */
  final int NONE = 0;

  /** Twisty style. */
  final int TWISTIE = 2;
  
  /** Subnode style. */
  final int TREE_NODE = 4;

  /** expanded style */
  final int EXPANDED = 8;

  /** Sets content to start position */
  final int ALIGNMENT_BEGINNING = 0;

  /** Places content in the middle */
  final int ALIGNMENT_CENTER = 1;
  
  /** Places content to the end */
  final int ALIGNMENT_END = 2;
  
  /** Fills the content along the available space */
  final int ALIGNMENT_FILL = 3;

  /** Font styles constants */
  final int FONT_NORMAL = 0;
  /**
   * Bold and italic are 1 and 2, underline and strikeout 4 and 8, so styles can be combined with
   * bitwise OR, e.g. bold plus underline is 5.
   */
  final int FONT_BOLD = 1;
  final int FONT_ITALIC = 2;
  final int FONT_UNDERLINE = 1 << 2;
  final int FONT_STRIKEOUT = 1 << 3;
}
