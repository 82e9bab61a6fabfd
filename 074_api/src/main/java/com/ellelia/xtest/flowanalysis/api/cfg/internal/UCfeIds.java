package com.ellelia.xtest.flowanalysis.api.cfg.internal;

/**
 * Element ids are single bits, so they can be combined and tested as masks; the sub ids use bits 1
 * to 8 and the main ids bits 16 to 256.
 */
public final class UCfeIds {

  private UCfeIds() {}

  /**
   * Id for a conditional control flow element.
   */
  public static final int SUBID_CONDITIONAL = 1;
  /**
   * Id for a return control flow element.
   */
  public static final int SUBID_RETURN = 2;
  /**
   * Id for a jump control flow element.
   */
  public static final int SUBID_JUMP = 4;
  /**
   * Id for a throw control flow element.
   */
  public static final int SUBID_THROW = 8;

  public static final int ID_NOP = 16;
  public static final int ID_SCOPE_START = 32;
  public static final int ID_SCOPE_END = 64;
  public static final int ID_SWITCH_DEFAULT = 128;
  public static final int ID_UNPROCESSED = 256;

  /**
   * Sits far above every bit id, so it never matches any of them when masks are combined.
   */
  public final static int ID_NULL_LITERAL = Integer.MAX_VALUE;
}
