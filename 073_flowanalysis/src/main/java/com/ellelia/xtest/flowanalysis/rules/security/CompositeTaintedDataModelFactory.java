/*
 * Combines several tainted-data model factories into one. Each create method asks every delegate,
 * in array order and with the same parameters, for its matcher and joins the results with an OR
 * composite. Method matchers are joined through CompositeOrMethodMatcher.create, and type matchers
 * through a new CompositeOrTypeMatcher.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrTypeMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.AbstractTaintedDataModelFactory;

public final class CompositeTaintedDataModelFactory extends AbstractTaintedDataModelFactory {

  /**
   * Stored as the passed array without copying, so later changes to that array affect every
   * following create call. A null element fails with a NullPointerException when a matcher is
   * requested.
   */
  private final AbstractTaintedDataModelFactory[] _factories;

  public CompositeTaintedDataModelFactory( AbstractTaintedDataModelFactory[] aFactories ) {
    _factories = aFactories;
  }

  @Override
  public AbstractMethodMatcher createDangerousMethodsMatcher( ParameterizableMap params )
  {
    AbstractMethodMatcher[] aMatchers = new AbstractMethodMatcher[ _factories.length ];
    for( int i = 0; i < _factories.length; i++ ) {
      aMatchers[ i ] = _factories[ i ].createDangerousMethodsMatcher( params );
    }
    return CompositeOrMethodMatcher.create( aMatchers );
  }

  @Override
  public ITypeMatcher createExcludedTypesMatcher( ParameterizableMap params ) {
    ITypeMatcher[] aMatchers = new ITypeMatcher[ _factories.length ];
    for( int i = 0; i < _factories.length; i++ ) {
      aMatchers[ i ] = _factories[ i ].createExcludedTypesMatcher( params );
    }

    return new CompositeOrTypeMatcher( aMatchers );
  }

  @Override
  public AbstractMethodMatcher createTaintedParametersMatcher( ParameterizableMap params ) {
    AbstractMethodMatcher[] aMatchers = new AbstractMethodMatcher[ _factories.length ];
    for( int i = 0; i < _factories.length; i++ ) {
      aMatchers[ i ] = _factories[ i ].createTaintedParametersMatcher( params );
    }

    return CompositeOrMethodMatcher.create( aMatchers );
  }

  /**
   * bLegacyMessage is forwarded unchanged to every delegate, as in createTaintingMethodMatcher
   * below.
   */
  @Override
  public ITypeMatcher createTaintedTypesMatcher( ParameterizableMap params,
                                                 boolean bLegacyMessage )
  {
    ITypeMatcher[] aMatchers = new ITypeMatcher[ _factories.length ];
    for( int i = 0; i < _factories.length; i++ ) {
      aMatchers[ i ] = _factories[ i ].createTaintedTypesMatcher( params, bLegacyMessage );
    }
    
    return new CompositeOrTypeMatcher( aMatchers );
  }

  @Override
  public AbstractMethodMatcher createTaintingMethodMatcher( ParameterizableMap params, 
      boolean bLegacyMessage ) 
  {
    AbstractMethodMatcher[] matchers = new AbstractMethodMatcher[ _factories.length ];
    for( int i = 0; i < _factories.length; i++ ) {
      matchers[ i ] = _factories[ i ].createTaintingMethodMatcher( params, bLegacyMessage );
    }
    return CompositeOrMethodMatcher.create( matchers );
  }
}
