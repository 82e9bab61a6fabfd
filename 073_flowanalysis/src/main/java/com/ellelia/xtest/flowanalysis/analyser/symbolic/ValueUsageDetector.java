/*
 * Decides whether a symbolic value still matters on the simulated path. A value matters if a
 * region holds it, it is an array length, it has a loop dependency, or facts and inequality edges
 * tie it to other used values. The public isUsed starts a fresh memo map per query, and the
 * private overload records results so recursion through facts and inequalities ends.
 * getRegionsWhichUseValue is protected, so subclasses can change what counts as a region use.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.graph.ConstantVertexValue;
import com.ellelia.xtest.flowanalysis.graph.IEdge;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraphVertexValue;
import com.ellelia.xtest.flowanalysis.graph.UnknownValueVertexValue;
import com.ellelia.xtest.flowanalysis.graph.Vertex;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class ValueUsageDetector {

  private final ISimulationContext _context;
  
  public ValueUsageDetector(ISimulationContext context) {
    _context = context;
  }
  
  public final boolean isUsed(Value value) {
    // Values are keyed by identity, so equal but distinct objects are evaluated separately.
    return isUsed(value, new IdentityHashMap<Value,Boolean>());
  }
  
  protected Set<Region> getRegionsWhichUseValue(Value value) {
    return getSimulationState().getRegionValueMap().getKeys( value);
  }
  
  private boolean isUsed(Value value, Map<Value, Boolean> visited) {
    Boolean cachedResult= visited.get( value);
    if (cachedResult == null) {
      // Marking the value unused before exploring it makes any cycle back to it read false instead
      // of recursing forever.
      visited.put( value, Boolean.FALSE);
      cachedResult= isUsed0( value, visited);
      visited.put( value, cachedResult);
    }
    return cachedResult.booleanValue();
  }
  
  private PathSimulationState getSimulationState() {
    return _context.getSimulationState();
  }
  
  private boolean isUsed0(Value value, final Map<Value, Boolean> visited) {
    Set<Region> regions= getRegionsWhichUseValue( value);
    if (!regions.isEmpty()) {
      return true;
    }
    // A value no region holds is unused unless it is unknown and can be reached through facts.
    if (!(value instanceof UnknownValue)) {
      return false;
    }
    final PathSimulationState simulationState= getSimulationState();
    Collection<IFact> facts= simulationState.getFacts( (UnknownValue) value);
    for (IFact fact: facts) {
      final int[] usedValuesCount= new int[] {0};
      final int[] allValuesCount= new int[] {0};
      // An array fact counts only when the value is one of its lengths; otherwise it is skipped,
      // as are not-equal assertions.
      if (fact instanceof ArrayRegion) {
        ArrayRegion arrayRegion= (ArrayRegion) fact;
        for (Value len: arrayRegion.getLengths()) {
          if (value.equals( len)) {
            return true;
          }
        }
        continue;
      }
      else if (fact instanceof NotEqualAssertion) {
        continue;
      }
      else if (fact instanceof UnknownDependencyInLoop) {
        return true;
      }
      fact.visitValues( new IUnknownValueVisitor() {
        @Override
        public void visitUnknownValue( UnknownValue factValue) {
          if (isUsed( factValue, visited)) {
            usedValuesCount[0]++;
          }
          allValuesCount[0]++;
        }
      });
      // A fact qualifies with two or more used values, or with one used value and at most two
      // values in all. The value itself is counted but reads unused while being explored. For
      // example, three values with two used qualify, and 3 - 1 == 2 also lets constant neighbours
      // count. The first qualifying fact decides the result.
      if ((usedValuesCount[0] > 1) || 
          ((usedValuesCount[0] > 0) && (allValuesCount[0] <= 2))) {
        return simulationState.getReferenceTarget( value) != null
               || haveUsedInequality( (UnknownValue) value, visited, allValuesCount[0] - 1 == usedValuesCount[0])
               || isOperandOfFact( (UnknownValue) value, simulationState, fact);
      }
    }
    return false;
  }
  
  /**
   * True when another fact mentions the value other than as the left-hand side of a dependency,
   * that is, as an operand.
   */
  private boolean isOperandOfFact(UnknownValue value, SimulationState simulationState, IFact factToIgnore) {
    for (IFact fact: simulationState.getFacts( value)) {
      if (!fact.equals( factToIgnore)) {
        if (!(fact instanceof AbstractDependency)
            || !value.equals( ((AbstractDependency) fact).getLeftHandSide())) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean haveUsedInequality( UnknownValue value,
                                      Map<Value, Boolean> visited,
                                      boolean checkConstants) {
    // A value with no vertex in the inequalities graph has no inequality neighbours to borrow
    // usage from.
    InequalitiesGraphVertexValue vv= new UnknownValueVertexValue( value);
    Vertex<InequalitiesGraphVertexValue> v= 
      getSimulationState().getInequalitiesGraph().getDag().getVertex( vv);
    if (v == null) {
      return false;
    }
    for (IEdge<InequalitiesGraphVertexValue> edge: v.incoming()) {
      Vertex<InequalitiesGraphVertexValue> source= edge.source();
      if (isInequalityVertexUsed( source, visited, checkConstants)) {
        return true;
      }
    }
    for (IEdge<InequalitiesGraphVertexValue> edge: v.outgoing()) {
      Vertex<InequalitiesGraphVertexValue> target= edge.target();
      if (isInequalityVertexUsed( target, visited, checkConstants)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Constant neighbours count only when checkConstants is set; unknown neighbours are checked
   * recursively with the shared memo map.
   */
  private boolean isInequalityVertexUsed( Vertex<InequalitiesGraphVertexValue> vertex,
                                          Map<Value, Boolean> visited,
                                          boolean checkConstants) {
    InequalitiesGraphVertexValue v= vertex.value();
    return
      (checkConstants && v instanceof ConstantVertexValue)
      || (v instanceof UnknownValueVertexValue 
          && isUsed( ((UnknownValueVertexValue) v).getUnknownValue(), visited));
  }
}
