package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Reports overriding <code>getPermissions(CodeSource)</code> methods that return without calling the
 * overridden method of the superclass on some path: the permissions granted by the superclass are
 * then lost.
 */
public class GetPermissionsRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  private static final String _GET_PERMISSIONS = "getPermissions"; //$NON-NLS-1$
  /**
   * The parameter type is compared by its fully qualified name.
   */
  private static final String _CODE_SOURCE = "java.security.CodeSource"; //$NON-NLS-1$

  /**
   * At most one violation is kept per suspicious point. It is reported after all paths are built
   * and reset when the analysis of the point finishes.
   */
  private Violation _violation = null;

  private final IPathBuilderListener _pathBuilderListener = new PathBuilderListener() {
    @Override
    public void pathFinished( FinishedFlowPath path ) {
      // Every finished path is checked. The check stops after the first violation.
      checkSuperCalled( path.getFlowPath() );
    }
  };

  public GetPermissionsRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  /**
   * Only the getPermissions methods taking a code source and declared in a class with a superclass
   * are checked.
   */
  @Override
  public boolean canContainSuspiciousPoint( IModelMethod method ) {
    if( method == null || !_GET_PERMISSIONS.equals( method.getName() ) ) {
      return false;
    }
    IModelGeneralType[] aParameterTypes = method.getParameterGeneralTypes();
    if( aParameterTypes.length != 1 || !_CODE_SOURCE.equals( aParameterTypes[0].getName() ) ) {
      return false;
    }
    IModelType declaringType = method.getDeclaringType();
    return declaringType != null && declaringType.getAllSupertypes().length > 0;
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new SuperCallDetector( state );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new GetPermissionsRuleState( startingPath, trackedSetFactory );
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return _pathBuilderListener;
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation, null, null );
  }

  /**
   * A path leaving the method normally without the call of the superclass method is a violation.
   */
  private void checkSuperCalled( FlowPath path ) {
    // Skipped when a violation was already found, when the state is of another kind, when the
    // superclass call was seen on the path, or when the path ends by throwing an exception.
    if( _violation != null || !( path.getState() instanceof GetPermissionsRuleState )
        || ((GetPermissionsRuleState)path.getState())._bSuperCalled || UPathElement.isThrowingException( path.getLastPathElement() ) ) {
      return;
    }
    IModelMethod method = path.getFirstPathElement().getCfgElement().getCfg().getMethod();
    String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], method.getName() );
    // Cloned so that the reported path does not change when the original path is reused.
    FlowPath violationPath = path.clone();
    _violation = new Violation( violationPath, violationPath.getViolationBeginningPointer(), this, sMessage, 'P' );
  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    if( _violation != null ) {
      reportViolation( _violation );
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    _violation = null;
  }

  /**
   * State telling whether the method of the superclass was called on the path.
   */
  protected class GetPermissionsRuleState extends RuleState {

    private boolean _bSuperCalled = false;

    public GetPermissionsRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }
  }

  /**
   * Notes the call of a getPermissions method of another class (the superclass) made by the
   * analysed method; such calls are not simulated further.
   */
  private final class SuperCallDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    SuperCallDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof MethodEntering ) {
        IModelMethod analysed = getPath().getFirstPathElement().getCfgElement().getCfg().getMethod();
        IModelMethod target = ((MethodEntering)element).getTargetMethod();
        // Any call to a getPermissions method other than the analysed one counts, whatever its
        // class or parameters. A recursive call does not count.
        if( target != null && _GET_PERMISSIONS.equals( target.getName() ) && !target.equals( analysed ) ) {
          ((GetPermissionsRuleState)getState())._bSuperCalled = true;
        }
      }
      return super.preSimulation( element );
    }

    @Override
    public Boolean shouldProcessMethodBody() {
      // Bodies of called methods are never entered. Only calls made by the analysed method itself
      // are seen, and the superclass method is not simulated.
      return Boolean.FALSE;
    }
  }
}
