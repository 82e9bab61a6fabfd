/*
 * Fixed set of six comparison statuses, each with a name and a deleted flag. The private
 * constructor keeps them unique, so they can be compared by identity.
 */
package com.ellelia.xtest.flowanalysis.checker.dev;

final class CmpStatusEnum {

  public static final CmpStatusEnum CHANGED_NEW = new CmpStatusEnum("CHANGED.NEW", false);

  public static final CmpStatusEnum CHANGED_DEL = new CmpStatusEnum("CHANGED.DEL", true);

  public static final CmpStatusEnum DEL         = new CmpStatusEnum("DEL", true);

  public static final CmpStatusEnum NEW         = new CmpStatusEnum("NEW", false);

  public static final CmpStatusEnum MOVED_2_INF = new CmpStatusEnum("MOVED-2-INF", false);

  public static final CmpStatusEnum MOVED_2_REAL   = new CmpStatusEnum("MOVED-2-REAL", false);

  private final String              _name;

  private final boolean             _deleted;

  private CmpStatusEnum(String name, boolean deleted) {
    super();
    _deleted = deleted;
    _name = name;
  }

  @Override
  public String toString() {
    return name();
  }

  /**
   * The text form is the stored name behind a ".DIFF." prefix, so DEL prints as ".DIFF.DEL".
   */
  String name() {
    return ".DIFF." + _name;
  }

  boolean isDeleted() {
    return _deleted;
  }

  /**
   * Accepts names with or without the leading prefix: ".DIFF.CHANGED.DEL" is stripped to
   * "CHANGED.DEL" and returns CHANGED_DEL. A null or unknown name returns null.
   */
  static CmpStatusEnum valueOf(String name) {
    if (name == null)
      return null;
    if (name.indexOf(".DIFF.") == 0)
      name = name.substring(".DIFF.".length());
    if ("NEW".equals(name))
      return NEW;
    if ("DEL".equals(name))
      return DEL;
    if ("CHANGED.NEW".equals(name))
      return CHANGED_NEW;
    if ("CHANGED.DEL".equals(name))
      return CHANGED_DEL;
    if ("MOVED-2-REAL".equals(name))
      return MOVED_2_REAL;
    if ("MOVED-2-INF".equals(name))
      return MOVED_2_INF;
    return null;
  }
}
