package com.ellelia.xtest.language.api.models.security;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrTypeMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.matchers.TypeRange;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IXmlModelElementFactory;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UElementInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the matchers of the tainted data rules: where tainted data comes from (tainting methods,
 * tainted types, tainted parameters), where it must not go (dangerous methods) and what makes it
 * safe (validation methods, excluded types).
 */
@SuppressWarnings( "rawtypes" )
public abstract class AbstractTaintedDataModelFactory {

  /**
   * Matches nothing.
   */
  public static final AbstractTaintedDataModelFactory DUMMY_INSTANCE = new AbstractTaintedDataModelFactory() {

    @Override
    public AbstractMethodMatcher createTaintingMethodMatcher( ParameterizableMap params, boolean bLegacyMessage ) {
      return FalseMethodMatcher.INSTANCE;
    }

    @Override
    public ITypeMatcher createTaintedTypesMatcher( ParameterizableMap params, boolean bLegacyMessage ) {
      return ITypeMatcher.FALSE_MATCHER;
    }

    @Override
    public AbstractMethodMatcher createTaintedParametersMatcher( ParameterizableMap params ) {
      return FalseMethodMatcher.INSTANCE;
    }

    @Override
    public AbstractMethodMatcher createDangerousMethodsMatcher( ParameterizableMap params ) {
      return FalseMethodMatcher.INSTANCE;
    }

    @Override
    public ITypeMatcher createExcludedTypesMatcher( ParameterizableMap params ) {
      return ITypeMatcher.FALSE_MATCHER;
    }

    @Override
    public AbstractMethodMatcher createValidationMethodsMatcher( ParameterizableMap params,
                                                                 IXmlModelElementFactory elementFactory ) {
      return FalseMethodMatcher.INSTANCE;
    }
  };

  public abstract AbstractMethodMatcher createTaintingMethodMatcher( ParameterizableMap params, boolean bLegacyMessage );

  public abstract ITypeMatcher createTaintedTypesMatcher( ParameterizableMap params, boolean bLegacyMessage );

  public abstract AbstractMethodMatcher createTaintedParametersMatcher( ParameterizableMap params );

  public abstract AbstractMethodMatcher createDangerousMethodsMatcher( ParameterizableMap params );

  /**
   * Matches the types of the "excludedTypes" parameter (entries with "type" and "instanceof", the
   * latter telling whether subtypes are excluded too).
   */
  public ITypeMatcher createExcludedTypesMatcher( ParameterizableMap params ) {
    // The list is iterated directly, so getListValue must give a list for this key.
    List<IElementInfo> types = params.getListValue( "excludedTypes" ); //$NON-NLS-1$
    List<ITypeMatcher> matchers = new ArrayList<ITypeMatcher>();
    for( IElementInfo element : types ) {
      // Inactive entries, and entries of other IElementInfo kinds, are skipped without error.
      if( !element.isActive() || !( element instanceof ElementInfo ) ) {
        continue;
      }
      // An entry with no type name is skipped.
      String sType = ((ElementInfo)element).getTypeName().getValue();
      if( sType == null ) {
        continue;
      }
      // Each entry gets its own TypeRange because each keeps its own instanceof flag. The map
      // value is left null.
      Map<String, String> typeMap = new HashMap<String, String>();
      typeMap.put( sType, null );
      // The "instanceof" property must give a non-null Boolean here, or unboxing fails.
      matchers.add( new TypeRange( typeMap, element.getProperty( "instanceof" ).booleanValue() ) ); //$NON-NLS-1$
    }
    // With no usable entry, FALSE_MATCHER is returned and no type is excluded.
    return matchers.isEmpty() ? ITypeMatcher.FALSE_MATCHER
                              : new CompositeOrTypeMatcher( matchers.toArray( new ITypeMatcher[matchers.size()] ) );
  }

  /**
   * Matches the methods of the "validatingMethods" parameter.
   */
  public AbstractMethodMatcher createValidationMethodsMatcher( ParameterizableMap params,
                                                               IXmlModelElementFactory elementFactory ) {
    return UElementInfo.composeMethodMatcher( ModelAspectId.VALIDATING_METHOD_MODEL, params.getListValue( "validatingMethods" ), //$NON-NLS-1$
                                              null, "validation", elementFactory ); //$NON-NLS-1$
  }
}
