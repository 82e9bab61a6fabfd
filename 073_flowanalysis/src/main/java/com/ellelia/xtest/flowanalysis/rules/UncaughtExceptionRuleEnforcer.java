package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.checker.rule.UncaughtExceptionRule;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UElementInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reports exceptions leaving the methods which must not throw (the "notThrowingMethods" parameter):
 * a path from the leader of such a method ends with an exception thrown in the method itself and
 * caught nowhere in it. Exceptions of unknown type are reported in aggressive mode only.
 */
public class UncaughtExceptionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  private final AbstractMethodMatcher<?> _notThrowingMethodsMatcher;
  private final List<IViolation> _uncaught = new ArrayList<IViolation>();
  private final Set<String> _reportedTypes = new HashSet<String>();

  private final IPathBuilderListener _pathBuilderListener = new PathBuilderListener() {
    @Override
    public void pathFinished( FinishedFlowPath path ) {
      checkUncaughtException( path.getFlowPath() );
    }
  };

  @SuppressWarnings( "unchecked" )
  public UncaughtExceptionRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
    List<IElementInfo> notThrowingMethods = parameters.getListValue( UncaughtExceptionRule.NOT_THROWING_METHODS );
    // Without the parameter no method matches, so no method is analysed and nothing is reported.
    _notThrowingMethodsMatcher = notThrowingMethods == null ? FalseMethodMatcher.INSTANCE
      : UElementInfo.composeMethodMatcher( ModelAspectId.USER_METHODS, notThrowingMethods, null, "", //$NON-NLS-1$
                                           FAExtensions.getXmlModelElementFactory() );
  }

  @Override
  public boolean canContainSuspiciousPoint( IModelMethod method ) {
    // Only the methods named in the parameter are analysed, and a null method never is.
    return method != null && _notThrowingMethodsMatcher.match( method );
  }

  /**
   * Paths are only followed; what they end with is checked by the path builder listener.
   */
  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new TraverseAllPathsBeginWithMethodLeaderViolationDetector( state );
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
   * The path ends with an exception thrown in the analysed method itself: nothing in the method
   * caught it.
   */
  private void checkUncaughtException( FlowPath path ) {
    IPathElement last = path.getLastPathElement();
    IModelMethod method = path.getFirstPathElement().getCfgElement().getCfg().getMethod();
    // Only a path ending with a throw in the method where it began counts. A path ending with a
    // throw inside a called method, or any other ending, is skipped.
    if( !UPathElement.isThrowingException( last ) || method == null
        || !method.equals( last.getCfgElement().getCfg().getMethod() ) ) {
      return;
    }
    // Only the first thrown type of the element is reported.
    IModelGeneralType thrownType = last.getThrownTypes()[0];
    String sTypeName = thrownType != null ? thrownType.getName() : null;
    String sMessage;
    if( sTypeName != null ) {
      sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], sTypeName, method.getName() );
    } else if( isAggressiveMode() ) {
      sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[1], method.getName() );
    } else {
      return;
    }
    // Each thrown type is reported once per suspicious point. All unknown types map to the key
    // "null", so they are reported once together.
    if( _reportedTypes.add( String.valueOf( sTypeName ) ) ) {
      // The violation is built on a clone of the path, not on the path the listener was handed.
      FlowPath violationPath = path.clone();
      _uncaught.add( new Violation( violationPath, violationPath.getViolationBeginningPointer(), this, sMessage, 'P' ) );
    }
  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    // Violations are only collected while paths are built, and are reported here after all paths
    // of the point are finished.
    for( IViolation violation : _uncaught ) {
      reportViolation( violation );
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    // Cleared per suspicious point, so a type reported in one method is reported again in the next
    // one.
    _uncaught.clear();
    _reportedTypes.clear();
  }
}
