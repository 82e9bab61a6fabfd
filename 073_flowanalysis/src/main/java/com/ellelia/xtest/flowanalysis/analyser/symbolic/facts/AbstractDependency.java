/*
 * Base for facts that tie a left-hand value to a right-hand side whose comparison and value
 * visiting are left to subclasses. Most fact callbacks here do nothing or report no new fact.
 * replaceValue merges this fact with an equal one already in the simulation state by recording
 * that this fact's unknown left side becomes the other fact's left side. Cloning is a shallow copy
 * registered in the identity map.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValueChange;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.id.IdCalculator;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;

import java.util.IdentityHashMap;

public abstract class AbstractDependency implements IFact {

   /**
    * Mutable through setLeftHandSide, unlike the right-hand side, which only subclasses hold.
    */
   private Value _leftHandSide;

   protected AbstractDependency( Value leftHandSide ){
      _leftHandSide = leftHandSide;
   }

   public final Value getLeftHandSide() {
      return _leftHandSide;
   }

   public final void setLeftHandSide( Value value ) {
      _leftHandSide = value;
   }

   public final void visitValues( IUnknownValueVisitor visitor ) {
      // Right-hand values go first; the left side reaches the visitor only when it is still
      // unknown.
      visitRightHandSideValues( visitor );
      if( _leftHandSide instanceof UnknownValue) {
         visitor.visitUnknownValue( (UnknownValue)_leftHandSide );
      }
   }

   public void inequalitiesGraphUpdated( Modifications omodifications, InequalitiesGraph inequalities, ISimulationContext context ) {
   }

   public boolean assertionsUpdated( Modifications modifications, NotEqualAssertion notEqualAssertion, AbstractSimulationState simulationState ) {
      return false; //don't generate any fact
   }

   public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      // The shallow copy shares the left-hand value with the original; registering it lets other
      // clones in the same pass find it.
      AbstractDependency clone = (AbstractDependency)clone();
      clones.put( this, clone );
      return clone;
   }

   public final int getId() {
      // The id is not stored in the fact; each call asks the shared IdCalculator.
      return IdCalculator.get().getId( this );
   }

   public boolean referenceInitialized( Modifications modifications, Value referenceValue ) {
      return false;
   }

   public void validate( IFact fact, Modifications modifications ) {
   }

   public boolean replaceValue( Modifications modifications, UnknownValue oldValue, Value newValue, ISimulationContext context ) {
      // Only a replacement by another unknown value triggers the search for an equal fact; any
      // known value returns false.
      if( newValue instanceof UnknownValue ) {
         AbstractDependency other = UFormula.findEqualFacts( context.getSimulationState(), this );
         if( other != null ) {
            Value oldLhs = getLeftHandSide();
            Value newLhs = other.getLeftHandSide();
            // With left sides U1 here and U2 on the equal fact, a change U1 to U2 is recorded;
            // true is still returned when no change is added, e.g. the sides are equal or this
            // side is known.
            if( oldLhs instanceof UnknownValue && !oldLhs.equals( newLhs ) ) {
               modifications.add( new ValueChange( (UnknownValue)oldLhs, newLhs ) );
            }
            return true;
         }
      }
      return false;
   }

   public abstract boolean rightHandEquals( AbstractDependency other );

   protected abstract void visitRightHandSideValues( IUnknownValueVisitor visitor );
}
