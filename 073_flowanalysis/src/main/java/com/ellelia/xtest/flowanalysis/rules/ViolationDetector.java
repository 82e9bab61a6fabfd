package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;

import java.util.IdentityHashMap;

/**
 * Base class for rule listeners that search for violations.
 */
public abstract class ViolationDetector extends RuleListener
{

	protected ViolationDetector( RuleState state )
	{
		super( state );
	}

	@Override
	public void regionCopy( Region source, Region target )
	{
		ITransferProvider transferProvider = getTransferProvider();
		// Copying is delegated to the transfer provider for every tracked set, whether or not the
		// set currently tracks the source region.
		for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() )
		{
			transferProvider.regionCopy( trackedSet, source, target );
		}
	}

	@Override
	public void copyTracking( Region source, Region target )
	{
		for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() )
		{
			// Unlike regionCopy, tracking is only carried forward for sets that already contain
			// the source region.
			if( trackedSet.contains( source ) )
			{
				trackedSet.copyForward( source, target );
			}
		}
	}

	@Override
	public PresentationInformation getPresentation()
	{
		String sPointDescription;
		if( hasViolation() )
		{
			sPointDescription = getPointDescription();
		}
		else
		{
			// Placeholder description used when this detector has found no violation.
			sPointDescription = "N"; //$NON-NLS-1$
		}
		return new PresentationInformation( sPointDescription, getPresentationTrackedSet() );
	}

	/**
	 * Return the description of the violation for presentation.
	 *
	 * @return the point description for violation message
	 */
	abstract protected String getPointDescription();

	/*
	 * Returns false for a cancelling instruction; otherwise processing continues while any tracked set is not empty.
	 */
	@Override
	public boolean shouldProcessFurther()
	{
		// A cancelling instruction stops processing even while regions are still tracked.
		if( isCancelingInstruction() )
		{
			return false;
		}

		for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() )
		{
			if( !trackedSet.isEmpty() )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public Boolean shouldProcessMethodBody()
	{
		// Only an explicit TRUE from the entering-method extension forces the body to be
		// processed; null or FALSE falls back to the superclass decision.
		Boolean shouldProcess = _extension != null ? _extension.shouldProcessMethodBody() : null;
		if( shouldProcess != null && shouldProcess )
		{
			return true;
		}

		return super.shouldProcessMethodBody();
	}

	/**
	 * Returns the value of the first tracked region in the tracked set.
	 *
	 * @param trackedSet
	 *          the tracked set to read
	 * @return the value of the first tracked region, or <code>null</code> if the set is empty
	 */
	protected final Value getFirstTrackedValue( TrackedSet trackedSet )
	{
		if( !trackedSet.isEmpty() )
		{
			// Which region is "first" depends on the iteration order of the tracked set's
			// container.
			Region trackedRegion = trackedSet.getContainer().iterator().next();
			return getState().getSimulationState().getValue( trackedRegion );
		}
		else
		{
			return null;
		}
	}

	/**
	 * Saves, on the current element of the path, the names the regions of the tracked sets which
	 * track region names have there; the presentation comments of the violation show them.
	 *
	 * @param element
	 *          the element just simulated
	 */
	protected void saveTrackedRegionNamesOnPathElement( IPathElement element )
	{
		RuleState state = getState();
		for( TrackedSet trackedSet : state.getTrackedSetsArrayList() )
		{
			if( !trackedSet.shouldTrackRegionNames() )
			{
				continue;
			}
			for( Region region : trackedSet.getContainer() )
			{
				String sName = USimulationStateReading.getRegionName( region, state );
				if( sName != null && sName.length() > 0 )
				{
					state.getSimulationState().saveRegNameOnPathElement( region, sName, state.getPath() );
				}
			}
		}
	}

	public void setEnteringMethodExtension( EnteringMethodExtension extension )
	{
		_extension = extension;
	}

	@Override
	public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
	{
		// The extension is cloned through the shared identity map, so detectors that share one
		// extension still share a single clone of it.
		ViolationDetector clone = (ViolationDetector)super.deepClone( clones );
		if( _extension != null )
		{
			clone._extension = UDeepCloning.getClone( clones, _extension );
		}
		return clone;
	}

	@Override
	public boolean equals( Object obj )
	{
		return super.equals( obj );
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	private EnteringMethodExtension _extension;

}
