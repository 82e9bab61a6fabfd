package com.ellelia.xtest.flowanalysis.cfg.utils;

import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

/**
 * Static method container for type manipulation methods.
 *
 */
public final class UTypes {

  private UTypes() {
    // Utility class
  }

  /**
   * Checks if the given type is immutable.
   */
  public static boolean isImmutable( IModelGeneralType type ) {
    // The result depends on the type info provider set in UConfiguration, which must be set before
    // this is called.
    return UConfiguration.getTypeInfoProvider().isImmutable( type );
  }

  /**
   * Checks if the target object can change state when the called method is executed. The object
   * state can change if the target object is not immutable or if the method is a constructor.
   */
  public static boolean canChangeTargetObjectState( ITyped targetObject, IModelMethod method ) {
    // A constructor always counts as state changing, even on an immutable type, because it
    // initialises the object.
    return !isImmutable( targetObject.getType() ) ||
           UFlags.isConstructor( method.getFlags() );
  }

  public static IModelGeneralType getIntegerType( ILanguageDialect languageDialect ) {
    // Looks up the dialect's primitive named int; the result is whatever the dialect returns for
    // that name.
    return languageDialect.findPrimitive( "int" );
  }
}
