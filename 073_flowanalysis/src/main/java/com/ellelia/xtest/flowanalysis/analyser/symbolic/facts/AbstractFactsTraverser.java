/*
 * Walks outward from a value through the facts on unknown values and reports every value it
 * reaches to a visitor; subclasses decide which values a fact leads to. The visited set lives in a
 * field reset by each traverseAllFacts call, so a traversal started inside another one clears the
 * outer record.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractFactsTraverser {
   private final ISimulationContext _context;
   private Set<Value> _visitedValues = null;

   protected AbstractFactsTraverser( ISimulationContext context ) {
      _context = context;
   }

   public final void traverseAllFacts( Value startValue, IValueVisitor visitor ) {
      // A fresh set per call means values seen in an earlier traversal are expanded again.
      _visitedValues = new HashSet<Value>();
      visitor.visit( startValue );
      traverseAllFactsImpl( startValue, visitor );
   }

   protected final ISimulationContext getContext() {
      return _context;
   }

   protected abstract Collection<Value> traverseFact( IFact fact, Value unknownValue );

   private void traverseAllFactsImpl( Value startValue, IValueVisitor visitor ) {
      // The visitor runs before this check, so a value reached along several facts is visited each
      // time, but its facts are expanded only once.
      if( !(startValue instanceof UnknownValue) || !_visitedValues.add( startValue ) ) {
         return;
      }

      Collection<IFact> facts = _context.getSimulationState().getFacts( (UnknownValue)startValue );
      for( IFact fact : facts ) {
         for( Value value : traverseFact( fact, startValue ) ) {
            visitor.visit( value );
            traverseAllFactsImpl( value, visitor );
         }
      }
   }
}
