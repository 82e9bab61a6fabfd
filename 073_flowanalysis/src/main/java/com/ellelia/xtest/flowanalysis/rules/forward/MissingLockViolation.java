package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.presentation.PathValueDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;

import java.util.List;

/**
 * Usage of a shared variable without the locks most of its usages hold. The path starts at the
 * usage; an example usage holding the locks follows when one is known.
 * <p>
 * The message pattern gets the variable, the expected locks, the number of usages holding them and
 * the number of all usages as arguments {0} to {3}.
 */
public final class MissingLockViolation extends Violation {

  private static final long serialVersionUID = 1L;

  private final transient ILValue _variable;

  private MissingLockViolation( FlowPath path, IRuleEnforcer enforcer, String sMessage, ILValue variable ) {
    // The violation begins at the first element, which for the first pass is the usage itself.
    super( path, path.getFirstElementPointer(), enforcer, sMessage, 'P' );
    _variable = variable;
  }

  public ILValue getVariable() {
    return _variable;
  }

  /**
   * Violation at a usage found by the first pass: the path is the usage followed by an example of
   * a usage holding the expected locks.
   */
  public static MissingLockViolation getViolation( IPathElement usage, IRuleEnforcer enforcer,
                                                   MissingLockVariableData data,
                                                   MissingLockVariableData.UsagesData expectedLocks,
                                                   double allowedRatio, boolean bImprovedPresentation ) {
    FlowPath path = new FlowPath( usage );
    List<IPathElement> examples = expectedLocks.getAllPathElements();
    for( IPathElement example : examples ) {
      // The first example that is not the usage itself is appended. If there is none, the path
      // holds only the usage.
      if( !example.equals( usage ) ) {
        path.appendLast( example );
        break;
      }
    }
    // The first pass always uses the descriptor's first pattern, while the second pass receives
    // its pattern from the caller.
    String sPattern = enforcer.getDescriptor().getErrorMessagePatterns()[0];
    return new MissingLockViolation( path, enforcer, formatMessage( sPattern, null, data, expectedLocks,
                                                                    bImprovedPresentation ),
                                     data.getVariable() );
  }

  /**
   * Violation found by the second pass on the given path, which ends at the usage.
   */
  public static MissingLockViolation getViolation( FlowPath path, IRuleEnforcer enforcer, String sPattern,
                                                   MissingLockVariableData data,
                                                   MissingLockVariableData.UsagesData expectedLocks,
                                                   double allowedRatio, boolean bImprovedPresentation ) {
    // The second pass path ends at the usage, so the violation begins at its last element.
    path.setViolationBeginningPointer( path.getLastElementPointer() );
    return new MissingLockViolation( path, enforcer, formatMessage( sPattern, path, data, expectedLocks,
                                                                    bImprovedPresentation ),
                                     data.getVariable() );
  }

  private static String formatMessage( String sPattern, FlowPath path, MissingLockVariableData data,
                                       MissingLockVariableData.UsagesData expectedLocks,
                                       boolean bImprovedPresentation ) {
    // The improved presentation needs a path. Without one, as in the first pass, the variable's
    // own string is used.
    String sVariable = path != null && bImprovedPresentation
      ? UExpressionDumper.getPresentationForExpression( path, data.getVariable(), new MissingLockRuleEnforcerPathValueDumper() )
      : String.valueOf( data.getVariable() );
    StringBuilder locks = new StringBuilder();
    for( MissingLockVariableData.ILValueString lock : expectedLocks.getLockingObjects() ) {
      if( locks.length() > 0 ) {
        locks.append( ", " ); //$NON-NLS-1$
      }
      locks.append( lock );
    }
    // The total covers every lock set, the expected one included. For example, 8 usages with the
    // locks out of 10 give {2} = 8 and {3} = 10.
    int all = 0;
    for( MissingLockVariableData.UsagesData usages : data.getUsagesData() ) {
      all += usages.getUsages();
    }
    return UFormat.format( sPattern, new Object[] { sVariable, locks.toString(),
                                                    Integer.valueOf( expectedLocks.getUsages() ),
                                                    Integer.valueOf( all ) } );
  }

  /**
   * Presents lock objects and variables with the object they belong to ("this.m").
   */
  public static class MissingLockRuleEnforcerPathValueDumper extends PathValueDumper {

    public MissingLockRuleEnforcerPathValueDumper() {
      super( true );
    }
  }
}
