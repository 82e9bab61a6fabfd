/*
 * Checks simulated flow paths for a value handed to a call that the loaded model marks with both a
 * shared object and a new thread id, and whose holder goes out of scope while that record is still
 * live. When the detector's preSimulation meets such a call, it records the shared region in a
 * tracked set, together with the by-value variables that contain or reference it. A call matching
 * the thread-id model clears every tracked set that holds its argument's region. Reaching a scope
 * end that removes a recorded variable, or entering a thread terminator, turns each live record
 * into a violation. Violations are buffered per suspicious point and reported from postBuildPaths.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CppArgumentLiftimeRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
	/**
	 * Each matcher maps a call to its model descriptor for one aspect: the shared object, the
	 * thread id whose record is released, and the new thread id produced by the call.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _sharedObjectsMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _threadIdMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _newThreadIdMatcher;
	/**
	 * Looks up methods by target alone in the correct-value model; postSimulation uses it to
	 * attach result constraints after a matching method returns.
	 */
	private final AbstractMethodMatcher<ModelMethodDescriptor> _createThreadConstraintMatcher;
	/**
	 * Filled by tryToFindViolations across all paths of one suspicious point, emitted in
	 * postBuildPaths, and emptied when that point's analysis ends.
	 */
	private final List<IViolation> _violations = new ArrayList<IViolation>();

	public CppArgumentLiftimeRuleEnforcer( InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor ) {
		super( parameters, descriptor );
		byte[] modelBytes;
		try {
			// The stream is read fully into memory because its content is parsed twice, once for
			// each model builder below; a read failure aborts construction as an
			// IllegalStateException.
			modelBytes = UIO.toByteArray( model );
		} catch( IOException e ) {
			throw new IllegalStateException( e );
		}
		// Each interpreter binds one model aspect to the key under which it appears in the model
		// content.
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( new InputStream[]{ new ByteArrayInputStream( modelBytes ) }, new IModelInterpreter[]{
				new SingleAffectedValueInterpreter( ModelAspectId.THREAD_ID, "thread_id" ), //$NON-NLS-1$
				new SingleAffectedValueInterpreter( ModelAspectId.NEW_THREAD_ID, "new_thread_id" ), //$NON-NLS-1$
				new SingleAffectedValueInterpreter( ModelAspectId.SHARED_OBJECT_ASPECT, "sharedObject" ), new SingleAffectedValueInterpreter(
						ModelAspectId.FREE_MEMORY_MODEL, "freeMemory" ) //$NON-NLS-1$
		} );
		_sharedObjectsMatcher = new MethodCallMatcher<>( builder.getModeler( ModelAspectId.SHARED_OBJECT_ASPECT ) );
		_threadIdMatcher = new MethodCallMatcher<>( builder.getModeler( ModelAspectId.THREAD_ID ) );
		_newThreadIdMatcher = new MethodCallMatcher<>( builder.getModeler( ModelAspectId.NEW_THREAD_ID ) );
		CorrectValuesConstraintResolver resolver = new CorrectValuesConstraintResolver();
		// The correct-value model is read again from the same model content, to recognise thread-creation
		// calls whose result can indicate failure.
		IModelersBuilder<ModelMethodDescriptor> modelBuilder = resolver.getModelersBuilder( new InputStream[]{ new ByteArrayInputStream( modelBytes ) } );
		_createThreadConstraintMatcher = modelBuilder.getModeler( ModelAspectId.CORRECT_VALUE_MODEL );
	}

	@Override
	protected RuleState createRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
		return new CppArgumentLifetimeRuleState( path, trackedSetFactory );
	}

	@Override
	protected ViolationDetector createViolationDetector( RuleState state ) {
		return new CppArgumentLifetimeViolationDetector( state );
	}

	/**
	 * Buffered violations are reported only after the base class finishes building paths, so those
	 * found on every path are emitted together.
	 */
	@Override
	protected void postBuildPaths() {
		super.postBuildPaths();
		for( IViolation violation : _violations ) {
			reportViolation( violation );
		}
	}

	/**
	 * Clearing here keeps violations found for one suspicious point from being reported again for
	 * the next one.
	 */
	@Override
	public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
		super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
		_violations.clear();
	}

	private final class CppArgumentLifetimeViolationDetector
			extends
			TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected CppArgumentLifetimeViolationDetector( RuleState ruleState ) {
			super( ruleState );
		}

		/**
		 * Walks the extensions in step with the tracked sets: extension i belongs to record i.
		 * When the lock simulator judges the last creating call unsuccessful, the extension stops
		 * following the path and that record's tracked set is emptied, so the record raises no
		 * violation later.
		 */
		private void handlePossibleUnsuccessfulThreadCreation() {
			CppArgumentLifetimeRuleState state = (CppArgumentLifetimeRuleState)getState();
			int index = -1;
			for( ILockSimulatorRuleStateExtension extension : state._extensions ) {
				++index;
				if( new LockSimulator().wasLastLockUnsuccessful( extension, getPath(), getPathBuildingEnvironment() ) ) {
					extension.setLastPath( null );
					( state.getTrackedSetsArrayList().get( index ) ).clear();
				}
			}
		}

		/**
		 * Runs before each element is simulated. Records for unsuccessful creations are pruned
		 * first. A matching call then either records its shared argument or releases a thread id,
		 * and a scope end is checked for violations. Every branch returns the result of the base
		 * preSimulation.
		 */
		@Override
		public boolean preSimulation( IPathElement element ) {
			handlePossibleUnsuccessfulThreadCreation();
			PathSimulationState pathState = getPath().getSimulationState();
			CppArgumentLifetimeRuleState ruleState = (CppArgumentLifetimeRuleState)getState();
			if( element instanceof MethodEntering ) {
				MethodEntering methodEntering = (MethodEntering)element;
				IMethodCall call = methodEntering.getMethodCall();
				IModelMethod targetMethod = methodEntering.getTargetMethod();
				IMethodDescriptor sharedObjectDescriptor = _sharedObjectsMatcher.getAssociatedObject( call, targetMethod, pathState );
				IMethodDescriptor newThreadIdDescriptor = _newThreadIdMatcher.getAssociatedObject( call, targetMethod, pathState );
				IMethodDescriptor threadIdDescriptor = _threadIdMatcher.getAssociatedObject( call, targetMethod, pathState );
				// Both aspects must match the same call. The shared-object branch takes
				// precedence, so a call matching all three models only records.
				if( sharedObjectDescriptor != null && newThreadIdDescriptor != null ) {
					ISimpleExpression sharedExpression = UAffectedElement.getSingleAffectedElement( sharedObjectDescriptor, call, ruleState );
					ISimpleExpression newThreadId = UAffectedElement.getSingleAffectedElement( newThreadIdDescriptor, call, ruleState );
					// If either argument cannot be resolved to a single expression, or later to a
					// region, the call is passed on without recording anything.
					if( sharedExpression == null || newThreadId == null ) {
						return super.preSimulation( element );
					}
					Region sharedRegion = UAffectedElement.getRegion( sharedExpression, ruleState );
					Region newThreadIdRegion = UAffectedElement.getRegion( newThreadId, ruleState );
					if( sharedRegion == null || newThreadIdRegion == null ) {
						return super.preSimulation( element );
					}
					// Collects holders from every frame on the call stack and from the current
					// element's scope; the LinkedHashSet keeps first-found order and drops
					// duplicates.
					Set<IScopedVariable> set = new LinkedHashSet<>();
					for( MethodCallPathElement elem : getPath().getForwardContext().getCallStack() ) {
						traverseScope( UPathElement.getElementScope( elem ), sharedRegion, set );
					}
					traverseScope( UPathElement.getElementScope( element ), sharedRegion, set );
					UExpressionDumper.getPresentationForExpression( getPath(), newThreadId );
					// The last argument is the path size minus one; for example, a path of 5
					// elements stores 4 as noOfOmittedElements, which is later handed to
					// getFlowPath when the violation path is built.
					ruleState.add( set, newThreadIdRegion, UExpressionDumper.getPresentationForExpression( getPath(), sharedExpression ),
							UExpressionDumper.getPresentationForExpression( getPath(), newThreadId ), getPath().getSize() - 1 );
				} else if( threadIdDescriptor != null ) {
					List<ISimpleExpression> threadIds = UAffectedElement.getAffectedElements( threadIdDescriptor, call, ruleState );
					// Only a single affected thread id releases records; with zero or several
					// affected ids, every record stays live.
					if( threadIds.size() == 1 ) {
						ruleState.remove( UAffectedElement.getRegion( threadIds.get( 0 ), ruleState ) );
					}
				}
			} else if( element instanceof IScopeEnd ) {
				// A scope end raises violations for live records whose holder set contains a
				// member of that scope.
				tryToFindViolations( ruleState, (IScopeEnd)element );
			}
			return super.preSimulation( element );
		}

		/**
		 * Runs after the element is simulated. The size test attaches an extension only when the
		 * newest record has none, that is, when tracked sets outnumber extensions by exactly one.
		 * For example, with 2 extensions and 3 tracked sets, record 2 gets the new extension if
		 * the returning method is in the correct-value model.
		 */
		@Override
		public void postSimulation( IPathElement element ) {
			super.postSimulation( element );
			CppArgumentLifetimeRuleState ruleState = (CppArgumentLifetimeRuleState)getState();
			if( element instanceof MethodExit && ruleState._extensions.size() + 1 == ruleState.getTrackedSetsArrayList().size() ) {
				MethodExit methodExit = (MethodExit)element;
				ModelMethodDescriptor methodDescriptor = _createThreadConstraintMatcher.getAssociatedObject( methodExit.getTargetMethod() );
				if( methodDescriptor != null ) {
					ILockSimulatorRuleStateExtension extension = new LockSimulatorRuleStateExtension();
					ruleState._extensions.add( extension );
					// The constraints are bound to a cloned path, so wasLastLockUnsuccessful can
					// later decide from the returned value whether the creation failed.
					LockSimulator.setConstraints( methodExit, methodDescriptor, extension, getPath().cloneForLockExtension( this ) );
				}
			}
			if( element instanceof MethodEntering ) {
				IModelDescriptor terminatorDescriptor = getPathBuildingEnvironment().getTerminatorDescriptor( ( (MethodEntering)element ).getTargetMethod() );
				if( terminatorDescriptor != null ) {
					ModelAspectId modelAspectId = terminatorDescriptor.getModelAspectId();
					// Entering a thread terminator passes a null scope end, which makes every live
					// record a violation.
					if( modelAspectId == ModelAspectId.THREAD_TERMINATOR_MODEL ) {
						tryToFindViolations( ruleState, null );
					}
				}
			}
		}

		/**
		 * Adds every non-temporary, by-value variable of scope and its enclosing scopes that
		 * either has region inside its own region tree or is the lvalue of a visible reference to
		 * region. A parameter counts as by value unless it is an array, pointer or by-reference; a
		 * local counts unless it is a pointer or by-reference, so a local array is included.
		 * Recursion stops at a null scope.
		 */
		private void traverseScope( VariableVisibilityScope scope, Region region, Set<IScopedVariable> set ) {
			if( scope == null ) {
				return;
			}
			for( IScopedVariable var : scope.getMembers() ) {
				if( var instanceof TemporaryVariable ) {
					continue;
				}
				boolean byValue = scope instanceof MethodParameterScope
						? !UModelGeneralType.isArrayOrPointerOrByRef( var.getType() ) : !UModelGeneralType.isPointerOrByRef( var.getType() );
				if( !byValue ) {
					continue;
				}
				Region varReg = USimulationStateReading.getRegion( getPath().getSimulationState(), var );
				Set<Region> regionWithChildren = new LinkedHashSet<>();
				getRegionWithChildren( varReg, regionWithChildren );
				if( regionWithChildren.contains( region ) ) {
					set.add( var );
				}
				// A variable can also qualify through a visible reference to region, even when its
				// own region tree does not contain region.
				References references = USimulationState.getReferences( getPath().getSimulationState(), region, IdentifiableComparator.INSTANCE );
				for( References.Reference ref : references.visibleReferences() ) {
					ISimpleLValue value = ref.getLocalizedReference().getSimpleLValue();
					if( var.equals( value ) ) {
						set.add( var );
					}
				}
			}
			traverseScope( scope.getEnclosingScope(), region, set );
		}

		/**
		 * Gathers a region, all nested subregions and any reference targets, recursively. The set
		 * is filled in place and regions already in it are not visited again.
		 */
		private void getRegionWithChildren( Region region, Set<Region> set ) {
			// This check also ends cycles, for example a region whose reference target leads back
			// to itself.
			if( !set.add( region ) ) {
				return;
			}
			if( region instanceof CompoundRegion ) {
				Collection<Region> collection = ( (CompoundRegion)region ).getSubRegions();
				for( Region subRegion : collection ) {
					getRegionWithChildren( subRegion, set );
				}
			}
			Region referenceRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region );
			if( referenceRegion != null ) {
				getRegionWithChildren( referenceRegion, set );
			}
		}

	}

	/**
	 * Keeps parallel per-record lists: tracked set i in the base list, its holders, the
	 * shared-element and thread-id texts, the path offset and, once attached, the lock extension.
	 * Records are only appended. Releasing one clears its tracked set instead of removing entries,
	 * so the indices stay aligned.
	 */
	private final class CppArgumentLifetimeRuleState extends RuleState {
		private List<Set<IScopedVariable>> _scopedVariables = new ArrayList<Set<IScopedVariable>>();
		private List<Pair<String, String>> _sPresentations = new ArrayList<Pair<String, String>>();
		private List<Integer> _noOfOmittedElements = new ArrayList<Integer>();
		private List<ILockSimulatorRuleStateExtension> _extensions = new ArrayList<ILockSimulatorRuleStateExtension>();

		public CppArgumentLifetimeRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
			super( path, trackedSetFactory );
		}

		private void add( Set<IScopedVariable> set, Region region, String sSharedElementPresentation, String sThreadIdPresentation, int noOfOmittedElements ) {
			int index = _scopedVariables.size();
			// A new tracked set is appended only when none exists yet at this index; otherwise the
			// existing one at that index is reused.
			if( getTrackedSetsArrayList().size() == index ) {
				addNewTrackedSet();
			}
			getTrackedSetsArrayList().get( index ).add( region );
			_scopedVariables.add( set );
			_sPresentations.add( new Pair<String, String>( sSharedElementPresentation, sThreadIdPresentation ) );
			_noOfOmittedElements.add( Integer.valueOf( noOfOmittedElements ) );
		}

		private void remove( Region region ) {
			// Every tracked set that contains region is cleared, so one thread id can release
			// several records; tryToFindViolations skips cleared sets.
			for( TrackedSet trackedSet : getTrackedSetsArrayList() ) {
				if( trackedSet.contains( region ) ) {
					trackedSet.clear();
				}
			}
		}

		/**
		 * The lists are rebuilt so that a branched path can add records without touching the
		 * original. Each holder set is copied, while presentation pairs and counts are copied by
		 * reference.
		 */
		@Override
		public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
			CppArgumentLifetimeRuleState state = (CppArgumentLifetimeRuleState)super.deepClone( clones );
			state._scopedVariables = new ArrayList<Set<IScopedVariable>>();
			for( Set<IScopedVariable> set : _scopedVariables ) {
				state._scopedVariables.add( new LinkedHashSet( set ) );
			}
			state._sPresentations = new ArrayList<Pair<String, String>>();
			state._sPresentations.addAll( _sPresentations );
			state._noOfOmittedElements = new ArrayList<Integer>();
			state._noOfOmittedElements.addAll( _noOfOmittedElements );
			state._extensions = new ArrayList<ILockSimulatorRuleStateExtension>();
			// _deepClonelevel belongs to the enforcer and is shared by all states. Only the
			// outermost clone copies the extensions, so a rule-state clone triggered while an
			// extension is being cloned gets an empty extension list.
			_deepClonelevel++;
			if( _deepClonelevel == 1 ) {
				for( ILockSimulatorRuleStateExtension extension : _extensions ) {
					state._extensions.add( (ILockSimulatorRuleStateExtension)extension.deepClone( clones ) );
				}
			}
			_deepClonelevel--;
			return state;
		}

	}

	/**
	 * Nesting depth of rule-state deepClone calls; it is incremented and decremented around the
	 * cloning of extensions.
	 */
	int _deepClonelevel = 0;

	/**
	 * Records a violation for each non-empty tracked set, either when scopeEnd is null or when any
	 * member of the ending scope is among that record's holders. The message fills the first error
	 * pattern with the shared-element and thread-id texts. The depth is the full current path
	 * size, while the reported path is built from the stored offset.
	 */
	private void tryToFindViolations( CppArgumentLifetimeRuleState ruleState, IScopeEnd scopeEnd ) {
		int index = -1;
		for( TrackedSet trackedSet : ruleState.getTrackedSetsArrayList() ) {
			++index;
			// An empty tracked set belongs to a record that was released or judged unsuccessful.
			if( trackedSet.isEmpty() ) {
				continue;
			}
			boolean bViolate = false;
			if( scopeEnd != null ) {
				for( IScopedVariable var : scopeEnd.getScope().getMembers() ) {
					if( ruleState._scopedVariables.get( index ).contains( var ) ) {
						bViolate = true;
					}
				}
			} else {
				bViolate = true;
			}
			if( bViolate ) {
				Pair<String, String> presentation = ruleState._sPresentations.get( index );
				String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[]{ presentation.getFirst(),
						presentation.getSecond() } );
				int depth = ruleState.getPath().getSize();
				FinishedFlowPath violationPath = new FinishedFlowPath( getFlowPath( ruleState, ruleState._noOfOmittedElements.get( index ), null, null ) );
				Violation violation = new Violation( violationPath, violationPath.getFlowPath().getViolationBeginningPointer(), this, sMessage, 'P' );
				violation.setViolationDepth( depth );
				_violations.add( violation );
			}
		}
	}

}
