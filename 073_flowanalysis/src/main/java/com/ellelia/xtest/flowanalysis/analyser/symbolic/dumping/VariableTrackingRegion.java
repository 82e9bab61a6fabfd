/*
 * A scalar region tied to one variable: it takes its type from that variable and keeps it for
 * later lookup.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;

public final class VariableTrackingRegion extends ScalarRegion {

   private final ILValue _variable;

   public VariableTrackingRegion( ILValue variable ) {
      super( variable.getType() );
      _variable = variable;
   }

   public ILValue getVariable() {
      return _variable;
   }
}
