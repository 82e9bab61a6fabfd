package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Generic subtypes provider based on type flags and assignability.
 */
public final class SubtypesProvider implements ISubtypesProvider {

  private SubtypesProvider() {}
  
  @Override
  public boolean mayHaveSubtypes( IModelType type ) {
    // Only the final flag is checked; every non-final type counts as possibly subclassed.
    return !UFlags.isFinal( type.getFlags() );
  }

  @Override
  public boolean mayHaveCommonSubtypes( IModelType type1, IModelType type2 ) {
    // Flags are OR-ed, so if either type is an interface and neither is final, a common subtype is
    // assumed.
    long flags = ( type1.getFlags() | type2.getFlags() );
    if( UFlags.isInterface( flags ) && !UFlags.isFinal( flags ) ) {
      return true;
    }
    // Otherwise types share subtypes only when one is assignable to the other.
    return type1.isAssignableFrom( type2 ) || type2.isAssignableFrom( type1 );
  }

  @Override
  public boolean mayHaveCommonSubtypes( IModelGeneralType type1, IModelGeneralType type2 ) {
    IModelType simpleType1 = type1.getSimpleType();
    IModelType simpleType2 = type2.getSimpleType();
    // Falls back to general type assignability when either side has no simple type, such as arrays
    // or pointers.
    if( simpleType1 != null && simpleType2 != null ) {
      return mayHaveCommonSubtypes( simpleType1, simpleType2 );
    }
    return UModelGeneralType.isAssignableFrom( type1, type2 ) || UModelGeneralType.isAssignableFrom( type2, type1 );
  }

  /**
   * No parameter constructor is allowed.
   * <p>
   * This implementation doesn't use any resources of invoking simulation state or so. You can use this instance in
   * variety of other simulations or just for public access.
   * 
   * @return Singleton instance.
   */
  public static SubtypesProvider getInstance() {
    return _INSTANCE;
  }

  /**
   * Holds no state, so one instance is shared by all simulations.
   */
  private static final SubtypesProvider _INSTANCE = new SubtypesProvider();
}
