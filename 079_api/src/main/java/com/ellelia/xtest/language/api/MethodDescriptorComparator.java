package com.ellelia.xtest.language.api;

/**
 * Describes a method by what makes two methods similar (one overriding or implementing the other):
 * its name and its parameter types. The parameter types may be given twice, as declared and with
 * the type arguments of a call substituted; a method matching either form is similar.
 */
public class MethodDescriptorComparator {

  private final String _sName;
  private final IModelType _declaringType;
  private final long _flags;
  private final IModelGeneralType[] _aParameterTypes;
  private final IModelGeneralType[] _aSubstitutedParameterTypes;

  /**
   * A plain method has only its declared parameter types, with no substituted form.
   */
  public MethodDescriptorComparator( IModelMethod method ) {
    this( method.getName(), method.getDeclaringType(), method.getFlags(), method.getParameterGeneralTypes(), null );
  }

  /**
   * aSubstitutedParameterTypes may be null, meaning no substituted form was given.
   */
  public MethodDescriptorComparator( String sName, IModelType declaringType, long flags,
                                     IModelGeneralType[] aParameterTypes,
                                     IModelGeneralType[] aSubstitutedParameterTypes ) {
    _sName = sName;
    _declaringType = declaringType;
    _flags = flags;
    // Null becomes EMPTY so sameTypes can always read length. The substituted array stays null so
    // that null can mean "not given".
    _aParameterTypes = aParameterTypes == null ? IModelGeneralType.EMPTY : aParameterTypes;
    _aSubstitutedParameterTypes = aSubstitutedParameterTypes;
  }

  public String getName() {
    return _sName;
  }

  public IModelType getDeclaringType() {
    return _declaringType;
  }

  public long getFlags() {
    return _flags;
  }

  /**
   * Tells whether the other descriptor describes a similar method: the same name and parameters
   * of the same types (in either given form).
   */
  public boolean isSimilar( MethodDescriptorComparator other ) {
    // A null name never matches, not even another null name. Declaring type and flags are never
    // compared.
    if( _sName == null || !_sName.equals( other._sName ) ) {
      return false;
    }
    // Substituted forms are checked only against the other's declared types, never against each
    // other. A declared (T) with substituted (String) matches another method declared (String).
    return sameTypes( _aParameterTypes, other._aParameterTypes )
           || ( _aSubstitutedParameterTypes != null && sameTypes( _aSubstitutedParameterTypes, other._aParameterTypes ) )
           || ( other._aSubstitutedParameterTypes != null && sameTypes( _aParameterTypes, other._aSubstitutedParameterTypes ) );
  }

  /**
   * Tells whether the method is similar to the described one.
   */
  public boolean isSimilar( IModelMethod method ) {
    return isSimilar( new MethodDescriptorComparator( method ) );
  }

  private static boolean sameTypes( IModelGeneralType[] aTypes1, IModelGeneralType[] aTypes2 ) {
    if( aTypes1.length != aTypes2.length ) {
      return false;
    }
    for( int i = 0; i < aTypes1.length; i++ ) {
      // Two types match when equivalent, or when their names agree once typedefs are stripped.
      if( !UModelGeneralType.areTypesEquivalent( aTypes1[i], aTypes2[i] )
          && !UModelGeneralType.getName( UModelGeneralType.stripTypedefs( aTypes1[i] ) ).equals(
                UModelGeneralType.getName( UModelGeneralType.stripTypedefs( aTypes2[i] ) ) ) ) {
        return false;
      }
    }
    return true;
  }
}
