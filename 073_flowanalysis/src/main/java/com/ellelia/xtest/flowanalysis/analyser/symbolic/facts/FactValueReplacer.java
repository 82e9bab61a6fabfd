package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Helps to modify particular fact during substituting one value
 * by another.
 */
abstract public class FactValueReplacer<Fact extends IFact> {

	/**
	 * Reported by replace; once set it stays set for the life of this replacer.
	 */
	private boolean _bShouldBeRemoved = false;

	final protected Modifications _replacements;
	private final ISimulationContext _context;
	
	protected FactValueReplacer( Modifications replacements, ISimulationContext context ) {
		_replacements = replacements;
		_context = context;
	}
	
	/**
	 * replaces oldValue by newValue.
	 * @param oldValue old value that was replaced by newValue
	 * @param newValue new Value that should replace oldValue. newValue could be null if new value is not known.
	 * @return true if the fact should be removed, false otherwise
	 */
	final public boolean replace( UnknownValue oldValue, Value newValue) {
		// A null new value means the old value becomes unknown; removeValue decides what happens
		// to the fact.
		if ( newValue == null ) {
			removeValue( oldValue );
		} else {
			replace0( oldValue, newValue );
		}
		return _bShouldBeRemoved;
	}

	final protected void addReplacement( UnknownValue oldValue, Value newValue ) {
		// Every replacement also marks the fact for removal, since the recorded equality takes
		// over its meaning.
		USimulationStateMerging.addSetEqualsModifications( _replacements, oldValue, newValue );
		_bShouldBeRemoved = true;
	}
	
	final protected void setShouldBeRemoved() {
		_bShouldBeRemoved = true;
	}

	final protected void indicateFactIsErroneous( IFact fact ) {
		// Throws instead of returning, so code after the call never runs.
		throw new ErroneousFactException( "fact is erroneous: " + fact.getClass() );
	}

	/**
	 * replaces oldValue by newValue
	 * This method can assume that newValue is not null, but still could do some replacements in simulationState together with
	 * indication if value was removed.
	 */
	abstract protected void replace0( UnknownValue oldValue, Value newValue );
	
	/**
	 * @return the handled fact
	 */
	abstract protected Fact getFact();

	/**
	 * Strategy of removing a value in internal fact in case null passed to 'replace' method. 
	 * Default behaviour is that the fact is removed.
	 * This method can be overridden.
	 * 
	 * @param value the value that had to be removed.
	 */
	protected void removeValue( UnknownValue value ) {
		setShouldBeRemoved();
	}

	/**
	 * @return context
	 */
	final protected ISimulationContext getContext() {
		return _context;
	}

	/**
	 * @return simulation state of the context
	 */
	final protected SimulationState getSimulationState() {
		return _context.getSimulationState();
	}

}
