/*
 * Defines a closed set of model element kinds, each flagged as a member and/or a parent and named
 * for debugging. The private constructor records every instance in a shared list, so getAll
 * returns the twelve constants in declaration order.
 */
package com.ellelia.xtest.language.api;

import java.util.ArrayList;
import java.util.List;

public class ModelElementType {

  public static final ModelElementType[] EMPTY_ARRAY = new ModelElementType[0];

  /**
   * Declared before the constants so it exists when their constructors add to it; moving it below
   * them would hit a null list during class initialisation.
   */
  private static final List<ModelElementType> ALL = new ArrayList<ModelElementType>();

  public static final ModelElementType UNIT = new ModelElementType(false, true, "unit");
  public static final ModelElementType PACKAGE = new ModelElementType(false, true, "package");
  public static final ModelElementType PROJECT = new ModelElementType(false, true, "project");
  public static final ModelElementType EVENT = new ModelElementType(true, true, "event");
  public static final ModelElementType FIELD = new ModelElementType(true, true, "field");
  public static final ModelElementType METHOD = new ModelElementType(true, true, "method");
  public static final ModelElementType PROPERTY = new ModelElementType(true, true, "property");
  public static final ModelElementType TYPE = new ModelElementType(true, true, "type");
  public static final ModelElementType IMPORT = new ModelElementType(false, false, "import");
  public static final ModelElementType INITIALIZER = new ModelElementType(true, true, "initializer");
  public static final ModelElementType TYPE_PARAMETER = new ModelElementType(false, false, "type parameter");
  public static final ModelElementType OTHER = new ModelElementType(false, false, "other");

  private final boolean _isMember;
  private final boolean _isParent;
  private final String _debugName;

  private ModelElementType( boolean isMember, boolean isParent, String debugName ) {
    _isMember = isMember;
    _isParent = isParent;
    _debugName = debugName;
    // Registration order follows static initialiser order, so UNIT comes first and OTHER last.
    ALL.add(this);
  }

  public boolean isMember() {
    return _isMember;
  }

  public boolean isParent() {
    return _isParent;
  }

  public static ModelElementType[] getAll() {
    // Returns a fresh array each call, so callers cannot alter the shared list through it.
    return ALL.toArray(EMPTY_ARRAY);
  }

  @Override
  public String toString() {
    return _debugName;
  }
}
