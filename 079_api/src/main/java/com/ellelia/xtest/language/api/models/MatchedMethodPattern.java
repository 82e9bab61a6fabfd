package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;
import com.ellelia.xtest.language.api.IModelMember;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.UModelMatching;

/**
 * Describes the methods a model applies to: the fully qualified name of their type and their name
 * (both patterns, see {@link UModelMatching}), the number of their parameters and whether the
 * model also applies to the methods of the subclasses of the type. An empty or null type pattern,
 * or "*", matches any type (for example global functions); a negative number of parameters
 * matches any number.
 */
public class MatchedMethodPattern {

  private final String _sTypePattern;
  private final String _sNamePattern;
  private final int _iParametersCount;
  private final boolean _bDefinitionsInSubclasses;
  private final String _sGroup;

  /**
   * Built on first use from the patterns; they take no part in equals or hashCode.
   */
  private transient AbstractSimpleMatcher<Object> _typeMatcher;
  private transient AbstractSimpleMatcher<Object> _nameMatcher;

  public MatchedMethodPattern( String sTypePattern, String sNamePattern, int iParametersCount,
                               boolean bDefinitionsInSubclasses, String sGroup ) {
    // Every spelling of any type (null, "", "*", "wild:*") becomes null, so equals, hashCode and
    // toString treat them alike.
    _sTypePattern = isAnyType( sTypePattern ) ? null : sTypePattern;
    _sNamePattern = sNamePattern;
    _iParametersCount = iParametersCount;
    _bDefinitionsInSubclasses = bDefinitionsInSubclasses;
    _sGroup = sGroup;
  }

  private static boolean isAnyType( String sTypePattern ) {
    return sTypePattern == null || sTypePattern.length() == 0 || "*".equals( sTypePattern ) //$NON-NLS-1$
           || "wild:*".equals( sTypePattern ); //$NON-NLS-1$
  }

  /**
   * Returns the method name (pattern).
   */
  public String getName() {
    return _sNamePattern;
  }

  /**
   * Returns the type name (pattern), or null for any type.
   */
  public String getTypeName() {
    return _sTypePattern;
  }

  public int getParametersCount() {
    return _iParametersCount;
  }

  public boolean isDefinitionsInSubclasses() {
    return _bDefinitionsInSubclasses;
  }

  /**
   * Returns the group (API) of the model the pattern comes from, or null.
   */
  public String getGroup() {
    return _sGroup;
  }

  /**
   * Tells whether the name matches the name pattern; used to index patterns by exact names.
   */
  public boolean isExactName() {
    // A pattern without the wildcard or regex prefix is a plain name and can be looked up by exact
    // name.
    return !_sNamePattern.startsWith( UModelMatching.WILD_PREFIX ) && !_sNamePattern.startsWith( UModelMatching.REGEX_PREFIX );
  }

  /**
   * Tells whether the method, seen in the given type (its declaring type when null), matches.
   */
  public boolean matches( IModelMethod method, IModelType type ) {
    // Cheapest checks come first: name, then parameter count, then the type and its supertypes.
    if( !getNameMatcher().matches( method.getName() ) ) {
      return false;
    }
    // A negative count skips this check, so -1 matches any number of parameters.
    if( _iParametersCount >= 0 && method.getParameterGeneralTypes().length != _iParametersCount ) {
      return false;
    }
    if( _sTypePattern == null ) {
      return true;
    }
    // Without a given type, the declaring type is matched; a method with neither fails any type
    // pattern.
    IModelType seenType = type != null ? type : method.getDeclaringType();
    if( seenType == null ) {
      return false;
    }
    if( getTypeMatcher().matches( seenType.getFullyQualifiedName() ) ) {
      return true;
    }
    if( _bDefinitionsInSubclasses ) {
      // Supertypes are tried only when the model covers definitions in subclasses; otherwise only
      // the seen type counts.
      for( IModelType supertype : seenType.getAllSupertypes() ) {
        if( getTypeMatcher().matches( supertype.getFullyQualifiedName() ) ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tells whether the member of a type (for example a field) has the name and the declaring type of
   * the pattern.
   */
  public boolean matchesMember( IModelMember member ) {
    // Parameter count and the subclass flag play no part for members; only the name and the
    // declaring type are checked.
    if( !getNameMatcher().matches( member.getName() ) ) {
      return false;
    }
    if( _sTypePattern == null ) {
      return true;
    }
    IModelType declaringType = member.getDeclaringType();
    return declaringType != null && getTypeMatcher().matches( declaringType.getFullyQualifiedName() );
  }

  private AbstractSimpleMatcher<Object> getNameMatcher() {
    if( _nameMatcher == null ) {
      _nameMatcher = UModelMatching.createSimpleMatcher( _sNamePattern, true );
    }
    return _nameMatcher;
  }

  private AbstractSimpleMatcher<Object> getTypeMatcher() {
    if( _typeMatcher == null ) {
      _typeMatcher = UModelMatching.createSimpleMatcher( _sTypePattern, true );
    }
    return _typeMatcher;
  }

  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof MatchedMethodPattern ) ) {
      return false;
    }
    MatchedMethodPattern other = (MatchedMethodPattern)obj;
    // The group is not compared, so patterns from different groups with the same name, type, count
    // and flag are equal.
    return _sNamePattern.equals( other._sNamePattern )
           && ( _sTypePattern == null ? other._sTypePattern == null : _sTypePattern.equals( other._sTypePattern ) )
           && _iParametersCount == other._iParametersCount && _bDefinitionsInSubclasses == other._bDefinitionsInSubclasses;
  }

  @Override
  public int hashCode() {
    // Stays consistent with equals: the flag and group are left out, which only lets more unequal
    // patterns share a hash.
    return _sNamePattern.hashCode() * 31 + ( _sTypePattern == null ? 0 : _sTypePattern.hashCode() ) + _iParametersCount;
  }

  @Override
  public String toString() {
    // For example, type java.io.File, name delete and 0 parameters print "java.io.File::delete/0";
    // any type with any count prints just the name.
    return ( _sTypePattern == null ? "" : _sTypePattern + "::" ) + _sNamePattern //$NON-NLS-1$ //$NON-NLS-2$
           + ( _iParametersCount >= 0 ? "/" + _iParametersCount : "" ); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
