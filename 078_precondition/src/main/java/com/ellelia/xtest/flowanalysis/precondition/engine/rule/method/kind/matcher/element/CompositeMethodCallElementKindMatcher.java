/*
 * Matches a call element when any of several matchers matches it. The matchers are checked in the
 * set's iteration order and checking stops at the first hit, so later matchers' side effects on
 * the rule state do not run; an empty set never matches.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.element;

import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;

import java.util.Set;

public class CompositeMethodCallElementKindMatcher implements IMethodCallElementKindMatcher {

   private Set<IMethodCallElementKindMatcher> _matchers;

   public CompositeMethodCallElementKindMatcher( Set<IMethodCallElementKindMatcher> matchers ) {
      _matchers = matchers;

   }

   @Override
   public boolean match( MethodCallPathElement element, PreconditionRuleState ruleState ) {
      for( IMethodCallElementKindMatcher matcher : _matchers ) {
         if ( matcher.match( element, ruleState ) ) {
            return true;
         }
      }
      return false;
   }

}
