package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reports methods which change the state of their object and then leave with an exception: the
 * fields of the object assigned in the method on a path ending with an exception thrown in the
 * method are not reverted, so the object is left in a changed state.
 */
public class RevertObjectEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Violations found while paths are built are reported only after building. The list holds those
   * of one suspicious point.
   */
  private final List<IViolation> _violations = new ArrayList<IViolation>();

  private final IPathBuilderListener _pathBuilderListener = new PathBuilderListener() {
    @Override
    public void pathFinished( FinishedFlowPath path ) {
      // Each path is checked when it finishes, using its final state.
      checkExceptionExit( path.getFlowPath() );
    }
  };

  public RevertObjectEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new FieldAssignmentsDetector( state );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new RevertObjectRuleState( startingPath, trackedSetFactory );
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return _pathBuilderListener;
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation, null, null );
  }

  private void checkExceptionExit( FlowPath path ) {
    IPathElement last = path.getLastPathElement();
    IModelMethod method = path.getFirstPathElement().getCfgElement().getCfg().getMethod();
    // Only paths ending with an exception thrown in the analysed method itself are reported. This
    // needs the method of the last element to equal that of the first.
    if( !UPathElement.isThrowingException( last ) || method == null
        || !method.equals( last.getCfgElement().getCfg().getMethod() ) || !( path.getState() instanceof RevertObjectRuleState ) ) {
      return;
    }
    // A LinkedHashSet lists each field once, in the order of its first assignment.
    Set<String> fields = ((RevertObjectRuleState)path.getState())._changedFields;
    if( fields.isEmpty() ) {
      return;
    }
    StringBuilder sFields = new StringBuilder();
    for( String sField : fields ) {
      // The names are joined as "a, b".
      sFields.append( sFields.length() > 0 ? ", " : "" ).append( sField ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // one field and several fields are worded differently
    String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[fields.size() == 1 ? 0 : 1],
                                      sFields.toString(), method.getName() );
    // The path is cloned, so later path building does not change the reported path.
    FlowPath violationPath = path.clone();
    _violations.add( new Violation( violationPath, violationPath.getViolationBeginningPointer(), this, sMessage, 'P' ) );
  }

  @Override
  protected void postBuildPaths() {
    // The base class finishes first, then the collected violations are reported.
    super.postBuildPaths();
    for( IViolation violation : _violations ) {
      reportViolation( violation );
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    // Clearing after each suspicious point keeps violations from being reported again with the
    // next one.
    _violations.clear();
  }

  /**
   * State holding the names of the fields of the object assigned on the path.
   */
  protected class RevertObjectRuleState extends RuleState {

    private Set<String> _changedFields = new LinkedHashSet<String>();

    public RevertObjectRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public com.ellelia.xtest.common.clone.IDeepCloneable deepClone( java.util.IdentityHashMap clones ) throws CloneNotSupportedException {
      RevertObjectRuleState clone = (RevertObjectRuleState)super.deepClone( clones );
      // The copy keeps fields assigned on one branch out of the other.
      clone._changedFields = new LinkedHashSet<String>( _changedFields );
      return clone;
    }
  }

  /**
   * Notes the assignments of the fields of the object in the analysed method itself.
   */
  private final class FieldAssignmentsDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    FieldAssignmentsDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof IDefinition
          && getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() <= 1 ) {
        for( ILValue defined : ((IDefinition)element).getDefinedVariables() ) {
          if( defined instanceof FieldAccess && isThis( ((FieldAccess)defined).getParent() ) ) {
            ((RevertObjectRuleState)getState())._changedFields.add( ((FieldAccess)defined).getField().getName() );
          }
        }
      }
      return super.preSimulation( element );
    }

    private boolean isThis( ILValue parent ) {
      // Both this.f and the field reached through the dereferenced this pointer count.
      return parent instanceof ThisReference
             || ( parent instanceof PointerDeref && ((PointerDeref)parent).getPointer() instanceof ThisReference );
    }
  }
}
