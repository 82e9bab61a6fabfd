package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.matchers.TypeMatcherHelper;

import java.util.ArrayList;

/**
 * Utilities for matching types and region types with ITypeMatcher implementers.
 */
public final class UTypeMatcher {

  private UTypeMatcher() {
    // prevent instantiation
  }


  /**
   * Gets object associated with the type of the given region.
   *
   * @param typeMatcher matcher
   * @param r region
   * @param bMatchArrays whether to match arrays
   *
   * @return object associated with the type of the given region.
   */
  public static Object getRegionTypeAssociatedObject( ITypeMatcher typeMatcher, Region r, boolean bMatchArrays ) {
    return ASSOCIATED_OBJECT.getMatchResult( typeMatcher, r, bMatchArrays );
  }


  /**
   * Gets object associated with the given type.
   *
   * @param typeMatcher matcher
   * @param mgt type
   * @param bMatchArrays whether to match arrays
   *
   * @return object associated with the given type.
   */
  public static Object getAssociatedObject( ITypeMatcher typeMatcher, IModelGeneralType mgt, boolean bMatchArrays ) {
    return TypeMatcherHelper.ASSOCIATED_OBJECT.getMatchResult( typeMatcher, mgt, bMatchArrays );
  }


  /**
   * Gets the object associated with the root element type of the given type
   * (without array dimensionality)
   *
   * @param typeMatcher matcher
   * @param mgt type
   * @return object associated with the root element type
   */
  public static Object getAssociatedObjectForTypeOrElement( ITypeMatcher typeMatcher, IModelGeneralType mgt ) {
    mgt = UModelGeneralType.getRootElementType( mgt );
    return getAssociatedObject( typeMatcher, mgt, false );
  }


  /**
   * Checks if the given region matches or not.
   *
   * @param typeMatcher matcher
   * @param r region
   * @param bMatchArrays whether to match arrays
   *
   * @return <code>true</code> if region matches, <code>false</code> otherwise
   */
  public static boolean matchRegionType( ITypeMatcher typeMatcher, Region r, boolean bMatchArrays ) {
    final Object result = MATCH.getMatchResult( typeMatcher, r, bMatchArrays );
    // A non-Boolean or null helper result counts as no match.
    return (result instanceof Boolean) && ((Boolean)result).booleanValue();
  }

  private static final MatchingMethod ASSOCIATED_OBJECT = new MatchingMethod( TypeMatcherHelper.ASSOCIATED_OBJECT );
  private static final MatchingMethod MATCH = new MatchingMethod( TypeMatcherHelper.MATCH );

  private static final class MatchingMethod {

    private final TypeMatcherHelper _helper;


    MatchingMethod( TypeMatcherHelper helper ) {
      _helper = helper;
    }


    /**
     * An exact defined type takes priority; otherwise the first extended type with a non-null
     * result wins, so list order matters.
     */
    private Object getMatchResult( ITypeMatcher typeMatcher, RefineableType rt ) {
      IModelType mt = rt.getDefined();

      if( mt != null ) {
        return _helper.invoke( typeMatcher, mt );
      }

      ArrayList<IModelType> alMT = rt.getExtendedTypes();
      for( int ei = 0, el = alMT.size(); ei < el; ei++ ) {
        mt = alMT.get( ei );
        Object o = _helper.invoke( typeMatcher, mt );
        if( o != null ) {
          return o;
        }
      }

      return null;
    }


    Object getMatchResult( ITypeMatcher typeMatcher, Region r, boolean bMatchArrays ) {
      if( r instanceof ScalarRegion ) {
        return _helper.getMatchResult( typeMatcher, ((ScalarRegion)r).getType(), bMatchArrays );
      } else {
        // Regions that are not scalar are assumed to be compound; any other region kind fails the
        // cast.
        return getMatchResult( typeMatcher, ((CompoundRegion)r).getGeneralType(), bMatchArrays );
      }
    }


    private Object getMatchResult( ITypeMatcher typeMatcher, RefineableGeneralType rgt, boolean bMatchArrays ) {
      // Strips array dimensions down to the innermost known component. If the component is still
      // an array because the refinement is unknown, it falls back to the initial component type.
      if( bMatchArrays ) {
        while( rgt.isArray() ) {
          RefineableGeneralType e = rgt.getComponentType();
          if( e == null ) {
            break;
          }
          rgt = e;
        }
        if( rgt.isArray() ) {
          return _helper.getMatchResult( typeMatcher, rgt.getInitialComponentType(), bMatchArrays );
        }
      }
      RefineableType rt = rgt.getSimpleType();
      // Returns null when the type is neither simple nor resolvable as an array.
      return rt != null ? getMatchResult( typeMatcher, rt ) : null;
    }
  }
}
