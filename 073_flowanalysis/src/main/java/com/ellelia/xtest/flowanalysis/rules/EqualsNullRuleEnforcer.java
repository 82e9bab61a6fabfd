/*
 * Base for equals rules that simulate the single parameter as null; passing false means a path
 * that definitely returns true counts against the method.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class EqualsNullRuleEnforcer extends EqualsRuleEnforcer {

   protected EqualsNullRuleEnforcer( ParameterizableMap params ) {
      super(params, false);
   }

   @Override
   protected IExpression getParameterExpression( IModelMethod method ) {
      return NullReference.INSTANCE;
   }

}
