package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.checker.rule.LockOrderingRuleEnforcerData;
import com.ellelia.xtest.flowanalysis.checker.rule.LockOrderingRulePostProcessor;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the order in which locks are taken: when a lock is taken while others are held, an
 * edge leads from each held lock to the new one. Locks taken in opposite orders in different
 * places (a cycle of the edges) may deadlock; the post processing
 * ({@link LockOrderingRulePostProcessor}) finds them.
 */
public class LockOrderingRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  private final AbstractMethodMatcher<ModelMethodDescriptor> _openLockMatcher;
  private final AbstractMethodMatcher<ModelMethodDescriptor> _closeLockMatcher;
  /**
   * Edges found for the current suspicious point; cleared when the point is finished.
   */
  private final LockOrderingRulePostProcessor.Data _data = new LockOrderingRulePostProcessor.Data();

  public LockOrderingRuleEnforcer( MultithreadingRuleParameters multithreadingParams, ParameterizableMap parameters,
                                   IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
    IModelersBuilder<ModelMethodDescriptor> builder =
      multithreadingParams.getModelersBuilder( UModels.getXmlModels( ModelAspectId.MUTEX_MODEL ) );
    _openLockMatcher = builder.getModeler( ModelAspectId.OPEN_RESOURCE_MODEL );
    _closeLockMatcher = builder.getModeler( ModelAspectId.CLOSE_RESOURCE_MODEL );
  }

  @Override
  public void postBuildPaths() {
    super.postBuildPaths();
    if( !_data.getEdges().isEmpty() ) {
      // Sent only when edges exist. A copy is passed because _data is cleared once the suspicious
      // point is finished.
      getListener().ruleEnforcerDataFound( getDescriptor().getRuleDescription().getRuleId(), _data.copy() );
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    _data.clear();
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation, violation.getImportantPoints(), null, null,
                                               violation.getComments() );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new LockOrderDetector( state );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new LockOrderingRuleState( startingPath, trackedSetFactory );
  }

  /**
   * Records the lock edges on the paths of the analysed method.
   */
  private final class LockOrderDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    LockOrderDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof MethodCallPathElement ) {
        MethodCallPathElement call = (MethodCallPathElement)element;
        LockOrderingRuleState state = (LockOrderingRuleState)getState();
        ModelMethodDescriptor open = _openLockMatcher.getAssociatedObject( call.getTargetMethod() );
        // A call matched as locking is never also treated as unlocking.
        ModelMethodDescriptor close = open == null ? _closeLockMatcher.getAssociatedObject( call.getTargetMethod() ) : null;
        if( open != null && element instanceof MethodExit ) {
          // the lock is held once the locking call returns
          for( VertexILValueWrapper lock : getLocks( call, open ) ) {
            // The element where the lock becomes held, stored with the lock if it is newly taken.
            IFlowPathElementPointer pointer = getPath().getLastElementPointer();
            // Both lists come from the same LinkedHashMap, so index i pairs a held lock with the
            // element where it was taken.
            List<IFlowPathElementPointer> heldPointers = new ArrayList<IFlowPathElementPointer>( state._held.values() );
            List<VertexILValueWrapper> heldLocks = new ArrayList<VertexILValueWrapper>( state._held.keySet() );
            for( int i = 0; i < heldLocks.size(); i++ ) {
              VertexILValueWrapper held = heldLocks.get( i );
              // Taking a lock that is already held adds no edge from the lock to itself.
              if( !held.equals( lock ) ) {
                _data.addEdge( held, lock, getPath(), heldPointers.get( i ), LockOrderingRuleEnforcerData.Edge.Type.CLASSIC );
              }
            }
            // A lock taken again keeps the position and the element of its first acquisition.
            if( !state._held.containsKey( lock ) ) {
              state._held.put( lock, pointer );
            }
          }
        } else if( close != null && element instanceof MethodEntering ) {
          // the lock is released when the unlocking call is entered
          for( VertexILValueWrapper lock : getLocks( call, close ) ) {
            // Releasing a lock that is not held changes nothing.
            state._held.remove( lock );
          }
        }
      }
      return super.preSimulation( element );
    }

    private List<VertexILValueWrapper> getLocks( MethodCallPathElement call, ModelMethodDescriptor descriptor ) {
      List<VertexILValueWrapper> result = new ArrayList<VertexILValueWrapper>();
      for( ISimpleExpression lockObject : UAffectedElement.getAffectedElements( descriptor, call.getMethodCall(), getState() ) ) {
        // A lock is identified by the presentation of its expression, so expressions printed alike
        // count as one lock.
        result.add( new VertexILValueWrapper( UExpressionDumper.getPresentationForExpression( getPath(), lockObject ) ) );
      }
      return result;
    }
  }

  /**
   * The locks held on the path, in the order taken, with the elements where they were taken.
   */
  private final class LockOrderingRuleState extends TraverseAllPathsBeginWithMethodLeaderRuleState {

    /**
     * Insertion order is the order in which the locks were taken.
     */
    private LinkedHashMap<VertexILValueWrapper, IFlowPathElementPointer> _held =
      new LinkedHashMap<VertexILValueWrapper, IFlowPathElementPointer>();

    LockOrderingRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      LockOrderingRuleState clone = (LockOrderingRuleState)super.deepClone( clones );
      // Each clone gets its own map, so branches track held locks apart while sharing the keys and
      // pointers.
      clone._held = new LinkedHashMap<VertexILValueWrapper, IFlowPathElementPointer>( _held );
      return clone;
    }
  }

  /**
   * A lock: the object locked, by its presentation, so the same lock is recognised in different
   * methods.
   */
  public static final class VertexILValueWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _sPresentation;

    public VertexILValueWrapper( String sPresentation ) {
      _sPresentation = sPresentation;
    }

    public String getPresentation() {
      return _sPresentation;
    }

    @Override
    public boolean equals( Object obj ) {
      // String.valueOf makes a null presentation equal to a presentation reading "null".
      return obj instanceof VertexILValueWrapper
             && String.valueOf( _sPresentation ).equals( String.valueOf( ((VertexILValueWrapper)obj)._sPresentation ) );
    }

    @Override
    public int hashCode() {
      // Uses the same String.valueOf form as equals, so equal wrappers hash alike.
      return String.valueOf( _sPresentation ).hashCode();
    }

    @Override
    public String toString() {
      return _sPresentation;
    }
  }
}
