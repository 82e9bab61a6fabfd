package com.ellelia.xtest.cpp.flowanalyzer.parser;

import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgType;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantTyperef;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_type_kind_tag;

/**
 * Helpers for IL records.
 */
public final class UEdg {

  private UEdg() {}

  /**
   * Returns the type a chain of typedefs (type references) stands for; the type itself when it is
   * no reference; null for null.
   */
  public static IEdgType unref( IEdgType type ) {
    IEdgType result = type;
    // The guard stops the walk after 1000 steps so a cycle of typedefs cannot loop forever. In
    // that case the result is still a reference.
    int guard = 0;
    while( result != null && result.getKind() == a_type_kind_tag.tk_typeref.swigValue() && guard++ < 1000 ) {
      IEdgTypeVariantTyperef typeref = result.getTyperef();
      // A reference with no target ends the walk and is returned itself.
      if( typeref == null || typeref.getType() == null ) {
        break;
      }
      result = typeref.getType();
    }
    return result;
  }
}
