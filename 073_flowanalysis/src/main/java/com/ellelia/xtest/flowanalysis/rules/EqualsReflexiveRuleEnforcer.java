/*
 * Base for equals rules that simulate the single parameter as a reference to the instance itself,
 * typed by the declaring type; passing true means a definite false return counts against the
 * method.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class EqualsReflexiveRuleEnforcer extends EqualsRuleEnforcer {

   protected EqualsReflexiveRuleEnforcer( ParameterizableMap params ) {
      super(params, true);
   }

   @Override
   protected IExpression getParameterExpression( IModelMethod method ) {
      return ThisReference.get(method.getDeclaringType());
   }

}
