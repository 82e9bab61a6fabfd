/*
 * An abstract base for C++ null pointer rule enforcers that adds no fields or behaviour of its
 * own. Each of its two constructors passes its arguments unchanged, and in the same order, to
 * NullPointerRuleEnforcer. Subclasses pick a constructor by whether they supply a method
 * visibility threshold.
 */
package com.ellelia.xtest.flowanalysis.lang.cpp.rules;

import com.ellelia.xtest.flowanalysis.rules.IMethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.forward.NullPointerRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.util.INullReferenceHelper;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class CppNullPointerRuleEnforcer extends NullPointerRuleEnforcer {

  /**
   * Variant without a visibility threshold; whatever threshold then applies is decided by the
   * parent class.
   */
  protected CppNullPointerRuleEnforcer( ParameterizableMap parameters,
                                        boolean applyToDotNet,
                                        ModelMethod[] customNullReturners,
                                        AbstractMethodMatcher validNullsAcceptors,
                                        boolean employPreciseNullPredicates,
                                        INullReferenceHelper matchHelper )
  {
    super( parameters, applyToDotNet, customNullReturners, validNullsAcceptors, employPreciseNullPredicates, matchHelper );
  }

  /**
   * Variant taking an explicit threshold that limits which methods are checked. It is forwarded as
   * the second argument to the parent constructor.
   */
  protected CppNullPointerRuleEnforcer( ParameterizableMap parameters,
                                        IMethodVisibilityThreshold methodCheckThreshold,
                                        boolean applyToDotNet,
                                        ModelMethod[] customNullReturners,
                                        AbstractMethodMatcher validNullsAcceptors,
                                        boolean employPreciseNullPredicates,
                                        INullReferenceHelper matchHelper )
  {
    super( parameters, methodCheckThreshold, applyToDotNet, customNullReturners, validNullsAcceptors, employPreciseNullPredicates, matchHelper );
  }
}
