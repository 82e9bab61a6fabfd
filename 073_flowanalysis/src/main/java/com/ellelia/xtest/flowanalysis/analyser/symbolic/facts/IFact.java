package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.id.IIdentifiable;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;

/**
 * Fact. Can be an assumption, formula, etc.
 */
public interface IFact extends IDeepCloneable, IIdentifiable {

  /** Empty array of facts. */
  IFact[] EMPTY = new IFact[0];

  /**
   * Calls visitor on values used in this {@code Fact}.
   * 
   * @param visitor
   *          Visitor
   */
  void visitValues( IUnknownValueVisitor visitor );

  /**
   * Notifies that the inequality graph was updated.
   * 
   * @param replacements
   *          Container for all modifications.
   * @param graph
   *          Inequality graph in question
   * @param context
   *          Context
   */
  void inequalitiesGraphUpdated( Modifications replacements,
                                 InequalitiesGraph graph,
                                 ISimulationContext context );

  /**
   * Checks if reference value was initialized or not.
   * 
   * @param replacements
   *          Container for all modifications.
   * @param value
   *          Reference value to query.
   * @return true if given reference value is initialized
   */
  boolean referenceInitialized( Modifications replacements, final Value value );

  /**
   * Compares this fact with another fact; an implementation may throw ErroneousFactException when
   * the two contradict each other.
   */
  void validate( IFact otherFact, Modifications modifications );

  /**
   * Replaces value of this fact.
   * 
   * @param replacements
   *          Container for all modifications.
   * @param oldValue
   *          Old value
   * @param newValue
   *          New value
   * @param context
   *          Context
   * @return true if oldValue was replaced with newValue
   */
  boolean replaceValue( Modifications replacements,
                        UnknownValue oldValue,
                        Value newValue,
                        ISimulationContext context );

  /**
   * Called after a not-equal assertion is added to the simulation state; returns whether this fact
   * changed.
   */
  boolean assertionsUpdated( Modifications replacements,
                             NotEqualAssertion equalAssertion,
                             AbstractSimulationState context );
}
