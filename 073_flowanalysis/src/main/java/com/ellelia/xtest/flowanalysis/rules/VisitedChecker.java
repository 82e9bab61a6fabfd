package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.collections.MultiMap4;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathState;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathStateFactory;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.UForwardEHContext;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for checking whether path is unique and should be processed further or not. It makes this decision by inspecting the last path element, the path
 * itself, full call stack and simulation context for the path. If the path was already reached before for the same full call stack and the same simulation context then it can be
 * skipped from further processing.
 */
public final class VisitedChecker
{

	/**
	 * Construct a new <code>VisitedChecker</code>
	 *
	 * @param pathStateFactory
	 *          - factory used to get the <code>IPathState</code>s for an <code>FlowPath</code>
	 * @param growthType
	 *          - {@link PathGrowthEvent.Type}
	 */
	public VisitedChecker( IPathStateFactory pathStateFactory, PathGrowthEvent.Type growthType )
	{
		_pathStateFactory = pathStateFactory;
		_growthType = growthType;
	}

	/**
	 * Check if the state of a path was already visited
	 *
	 * @param path
	 *          - path to check
	 * @return <code>true</code> if an identical path was visited in the past <code>false</code> otherwise
	 */
	public boolean wasVisited( FlowPath path )
	{
		IPathElement element = path.getLastPathElement();
		IControlFlowElement cfgElement = element.getCfgElement();
		IControlFlowElement[] aPreviousFlowElements = cfgElement.getPreviousFlowElements();

		// Suggestion for performance improvement: cache element's loop if statement
		if( aPreviousFlowElements.length > 1 &&
		  !FAExtensions.getCfgLanguageTools().isBranchConvergenceForAndOrOrOperator( aPreviousFlowElements ) &&
		  !UCfeFlags.testFlag( cfgElement, UCfeFlags.IF_CONTROL ) )
		{
			IIfStatement loopIfStatement = UControlFlowElement.getLoopIfStatement( cfgElement );
			return wasVisited( element, _pathStateFactory.getPathStates( path ), path, loopIfStatement );
		}
		return false;
	}

	/**
	 * Check if a particular flow path was visited. Essentially full call stack, some part of simulation context and the path is used to identify the flow path. This means that
	 * if some previous flow path at the same point did traverse through exactly the same methods and if in that moment loop counters were containing the same values then it
	 * won't be processed further.
	 *
	 * @param addedElement
	 *          - Added path element
	 * @param pathStates
	 *          - path states of the path
	 * @param path
	 *          - the flow path
	 * @param loopIfStatement
	 *          - loop if statement of the added element
	 * @return <code>true</code> if the path was already visited
	 */
	private boolean wasVisited( IPathElement addedElement, IPathState[] pathStates, FlowPath path, IIfStatement loopIfStatement )
	{
		MultiMap<List<IPathState>, KeyWithPathID> descriptorsMap;
		// Visited keys are grouped first by element and then by the path states; they are kept for
		// the checker's lifetime and never removed.
		descriptorsMap = _visitedStates.get( addedElement );
		if( descriptorsMap == null )
		{
			descriptorsMap = (MultiMap)new MultiMap4();
			_visitedStates.put( addedElement, descriptorsMap );
		}
		List<IPathState> states = Arrays.asList( pathStates );
		// The path counts as visited when the multimap rejects the new entry, that is, when an
		// equal key from another path is already stored.
		return !descriptorsMap.add( states, new KeyWithPathID( getKey( path, loopIfStatement ), path ) );
	}

	private Object getKey( FlowPath path, IIfStatement ifStatement )
	{
		int loopIteration = path.getSimulationContext().getLoopIteration( ifStatement );
		IModelGeneralType unprocessedException = UForwardEHContext.getTopmostUnhandledException( path.getForwardContext().getEHContext() );
		RuleState ruleState = (RuleState)path.getState();
		// The key holds the loop iteration of the element's loop, the topmost unhandled exception,
		// the rule listener class and the call stack, so paths differing in any of these are kept.
		return new Key( unprocessedException, loopIteration, ruleState.getRuleListener().getClass(), _growthType.getCallStack( path ) );
	}

	private static final class Key
	{
		Key( IModelGeneralType unprocessedException, int loopIteration, Class<?> ruleListenerClass, CallStack callStack )
		{
			_unprocessedException = unprocessedException;
			_loopIteration = loopIteration;
			_ruleListenerClass = ruleListenerClass;
			_callStack = callStack;
		}

		@Override
		public int hashCode()
		{
			// Null fields are skipped and add nothing to the hash; the call stack is always hashed
			// and so must be non-null.
			int result = _loopIteration;
			if( _unprocessedException != null )
			{
				result = 31 * result + _unprocessedException.hashCode();
			}
			if( _ruleListenerClass != null )
			{
				result = 31 * result + _ruleListenerClass.hashCode();
			}

			result = 31 * result + UArrays.hashCode( _callStack.toArray() );
			return result;
		}

		@Override
		public boolean equals( Object object )
		{
			// Only ever compared with other Key instances, so the unchecked cast holds for this
			// map.
			Key otherKey = (Key)object;
			return _loopIteration == otherKey._loopIteration &&
			  UObject.equals( _unprocessedException, otherKey._unprocessedException ) &&
			  UObject.equals( _ruleListenerClass, otherKey._ruleListenerClass ) &&
			  _callStack.equals( otherKey._callStack );
		}

		@Override
		public String toString()
		{
			return "ex:" + _unprocessedException + " iter:" + _loopIteration + " rl:" + _ruleListenerClass + " cs:" + _callStack;
		}

		private final IModelGeneralType _unprocessedException;
		private final int _loopIteration;
		private final Class<?> _ruleListenerClass;
		private final CallStack _callStack;
	}

	/**
	 * Key paired with the identity of its path. Also records whether the path is in normal execution flow, i.e. its last element other than a scope end is neither a
	 * return nor a throw statement.
	 */
	private static final class KeyWithPathID
	{
		protected KeyWithPathID( Object key, FlowPath path )
		{
			_key = key;
			// Identity hash of the path, used so that re-adding from the same path never matches
			// its own earlier entry.
			_pathID = System.identityHashCode( path );
			IFlowPathElementPointer pointer = path.getLastElementPointer();
			// Scope ends are skipped backwards to find the last real element; a path holding only
			// scope ends counts as normal flow.
			while( pointer != null )
			{
				IPathElement pathElement = pointer.getPathElement();
				if( pathElement instanceof IScopeEnd )
				{
					pointer = pointer.getPrevious();
				}
				else if( pathElement instanceof IReturnStatement ||
				  pathElement instanceof IThrowStatement )
				{
					_isNormalExecutionFlow = false;
					return;
				}
				else
				{
					_isNormalExecutionFlow = true;
					return;
				}
			}
			_isNormalExecutionFlow = true;
		}

		@Override
		public boolean equals( Object object )
		{
			KeyWithPathID key = (KeyWithPathID)object;
			// Equal only for the same key, the same flow kind and a different path identity. This
			// is deliberately not reflexive, which the multimap lookup relies on.
			return _isNormalExecutionFlow == key._isNormalExecutionFlow &&
			  _pathID != key._pathID && UObject.equals( _key, key._key );
		}

		@Override
		public int hashCode()
		{
			// Derived from the key alone, so entries from different paths with an equal key fall
			// into the same bucket.
			return _key != null ? _key.hashCode() : 0;
		}

		@Override
		public String toString()
		{
			return _key + " id:" + _pathID;
		}

		private final Object _key;
		private final int _pathID;
		private final boolean _isNormalExecutionFlow;
	}

	private final PathGrowthEvent.Type _growthType;
	private final IPathStateFactory _pathStateFactory;
	private final Map<IPathElement, MultiMap<List<IPathState>, KeyWithPathID>> _visitedStates = new HashMap<IPathElement, MultiMap<List<IPathState>, KeyWithPathID>>();
}
