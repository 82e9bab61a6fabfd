/*
 * Integer constants for control flow elements: four sub-ids and five ids, each a distinct single
 * bit, plus a separate null literal value.
 */
package com.ellelia.xtest.flowanalysis.cfg.id;

public final class UCfeIds {
  public static final int SUBID_CONDITIONAL = 1;
  public static final int SUBID_RETURN = 1 << 1;
  public static final int SUBID_JUMP = 1 << 2;
  public static final int SUBID_THROW = 1 << 3;

  /**
   * The ids use bits 4 to 8, above the sub-id bits 0 to 3, so the two groups never overlap.
   */
  public static final int ID_NOP = 1 << 4;
  public static final int ID_SCOPE_START = 1 << 5;
  public static final int ID_SCOPE_END = 1 << 6;
  public static final int ID_SWITCH_DEFAULT = 1 << 7;
  public static final int ID_UNPROCESSED = 1 << 8;

  public static final int ID_NULL_LITERAL = Integer.MAX_VALUE;

  private UCfeIds() {
    // do nothing
  }
}
