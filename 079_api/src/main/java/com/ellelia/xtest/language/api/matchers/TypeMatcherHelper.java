package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * The two ways of asking a type matcher: for the associated object or whether it matches. Either
 * way a non match gives null, so that several types can be tried in turn.
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public enum TypeMatcherHelper {

  /**
   * Gives the object associated with the type.
   */
  ASSOCIATED_OBJECT {
    @Override
    public Object invoke( ITypeMatcher typeMatcher, IModelType type ) {
      return typeMatcher.getAssociatedObject( type );
    }
  },

  /**
   * Gives {@link Boolean#TRUE} for a matching type.
   */
  MATCH {
    @Override
    public Object invoke( ITypeMatcher typeMatcher, IModelType type ) {
      // Boolean.TRUE rather than false for a match, so both modes signal a non match by null
      // alone.
      return typeMatcher.match( type ) ? Boolean.TRUE : null;
    }
  };

  /**
   * Asks the matcher about the simple type.
   */
  public abstract Object invoke( ITypeMatcher typeMatcher, IModelType type );

  /**
   * Asks the matcher about the simple type of the general type (with bMatchArrays, of its array
   * element type); null when there is no simple type.
   */
  public Object getMatchResult( ITypeMatcher typeMatcher, IModelGeneralType type, boolean bMatchArrays ) {
    // With bMatchArrays the root element type of an array is asked instead of the array itself.
    IModelGeneralType matched = bMatchArrays ? UModelGeneralType.getRootElementType( type ) : type;
    IModelType simpleType = UModelGeneralType.getSimpleType( matched );
    // A general type without a simple type gives null in both modes, without calling the matcher.
    return simpleType == null ? null : invoke( typeMatcher, simpleType );
  }
}
