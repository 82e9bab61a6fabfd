/*
 * Describes a method: its id, owning class id, name, desc string, modifier flags and line.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

public class MethodInfo {

  private final long _id;
  private final long _classId;
  private final String _name;
  private final String _desc;
  private final int _flags;
  private final int _line;

  /**
   * The parameter order differs from the field assignments, so callers must pass name before desc
   * and flags before line.
   */
  public MethodInfo(long id, long classId, String name, String desc, int flags, int line) {
    _id = id;
    _classId = classId;
    _desc = desc;
    _name = name;
    _flags = flags;
    _line = line;
  }

  public long getId() {
    return _id;
  }

  public long getClassId() {
    return _classId;
  }

  public String getName() {
    return _name;
  }

  public String getDesc() {
    return _desc;
  }

  /**
   * Returns the stored flags as modifier bits, which StaticSettersFinder tests with
   * java.lang.reflect.Modifier.isStatic.
   */
  public int getModifier() {
    return _flags;
  }

  public int getLine() {
    return _line;
  }

  @Override
  public String toString() {
    return "MethodInfo [_name=" + _name + ", _desc=" + _desc + ", _line=" + _line + "]";
  }
}
