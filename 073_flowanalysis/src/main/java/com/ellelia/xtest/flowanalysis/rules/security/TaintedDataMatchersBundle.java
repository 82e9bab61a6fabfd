/*
 * Holds the six matchers a tainted-data rule uses: tainting methods, tainted types, validation
 * methods, excluded types, tainted parameters and dangerous methods. All fields are final and set
 * once, and each getter returns the stored matcher. The second constructor derives every matcher
 * from rule parameters through a model factory, while the first takes ready-made matchers.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.AbstractTaintedDataModelFactory;

public final class TaintedDataMatchersBundle {
  private final IMethodCallMatcher _taintingMethodsMatcher;
  private final ITypeMatcher _taintedTypesMatcher;
  private final IMethodCallMatcher _validationMethodsMatcher;
  private final ITypeMatcher _excludedTypesMatcher;
  private final AbstractMethodMatcher _taintedParametersMatcher;
  private final IMethodCallMatcher _dangerousMethodsMatcher;

  /**
   * Arguments are stored as given, with no null checks and no copies.
   */
  public TaintedDataMatchersBundle( IMethodCallMatcher taintingMethodsMatcher,
                                    ITypeMatcher taintedTypesMatcher,
                                    IMethodCallMatcher validationMethodsMatcher,
                                    ITypeMatcher excludedTypesMatcher,
                                    AbstractMethodMatcher taintedParametersMatcher,
                                    IMethodCallMatcher dangerousMethodsMatcher ) {
    _taintingMethodsMatcher = taintingMethodsMatcher;
    _taintedTypesMatcher = taintedTypesMatcher;
    _validationMethodsMatcher = validationMethodsMatcher;
    _excludedTypesMatcher = excludedTypesMatcher;
    _taintedParametersMatcher = taintedParametersMatcher;
    _dangerousMethodsMatcher = dangerousMethodsMatcher;
  }

  public TaintedDataMatchersBundle( ParameterizableMap params,
                                    AbstractTaintedDataModelFactory factory,
                                    boolean bLegacyMessage ) {
    // The tainting, validation and dangerous-method matchers from the factory are wrapped in
    // MethodCallMatcher to serve as IMethodCallMatcher, while the type and parameter matchers are
    // used directly. Only the tainting-method and tainted-type matchers receive bLegacyMessage.
    // Only the validation matcher gets the XML model element factory from FAExtensions.
    this( new MethodCallMatcher(factory.createTaintingMethodMatcher(params, bLegacyMessage)),
          factory.createTaintedTypesMatcher(params, bLegacyMessage),
          new MethodCallMatcher(
              factory.createValidationMethodsMatcher( params, FAExtensions.getXmlModelElementFactory() ) ),
          factory.createExcludedTypesMatcher(params),
          factory.createTaintedParametersMatcher(params),
          new MethodCallMatcher(factory.createDangerousMethodsMatcher(params)) );
  }

  public IMethodCallMatcher getTaintingMethodsMatcher() {
    return _taintingMethodsMatcher;
  }

  public ITypeMatcher getTaintedTypesMatcher() {
    return _taintedTypesMatcher;
  }

  public IMethodCallMatcher getValidationMethodsMatcher() {
    return _validationMethodsMatcher;
  }

  public IMethodCallMatcher getDangerousMethodsMatcher() {
    return _dangerousMethodsMatcher;
  }

  public ITypeMatcher getExcludedTypesMatcher() {
    return _excludedTypesMatcher;
  }

  public AbstractMethodMatcher getTaintedParametersMatcher() {
    return _taintedParametersMatcher;
  }
}
