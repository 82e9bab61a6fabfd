/*
 * Reports switch statements whose cases or default branch were never reached during path
 * simulation. While paths are simulated at the top call level, the inner detector records each
 * switch whose control value is not a Constant, together with a clone of the current path, and
 * adds every visited control-flow element to a traversed set. After path building, postBuildPaths
 * skips any switch touched by a cancelled path. For each remaining switch it lists the untraversed
 * case labels, plus default where it applies, and reports one violation on the switch's control
 * value. Both collections are cleared when a suspicious point's analysis finishes, so they hold
 * data for one suspicious point at a time.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.checker.rule.UnnecessarySwitchRule;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of individual UAI rule: {@link UnnecessarySwitchRule}.
 */
public final class UnnecessarySwitchRuleEnforcer extends UnnecessaryConditionRuleEnforcer {

  /**
   * Insertion-ordered, so violations come out in the order switches were first met; the stored
   * path is the one active at that first encounter.
   */
  private Map<ISwitchStatement, FlowPath> _switchStatements = new LinkedHashMap<ISwitchStatement, FlowPath>();
  /**
   * Holds the cfg element of every path element simulated at the top call level; a case or default
   * flow element absent from this set counts as unreached.
   */
  private Set<IControlFlowElement> _traversedElements = new HashSet<IControlFlowElement>();

  public UnnecessarySwitchRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new UnnecessarySwitchViolationDetector( state );
  }

  /**
   * Uses the constant's name when it has one, otherwise the text of its value object.
   */
  private String getCaseSourceFromName( Constant caseConstant ) {
    String source = caseConstant.getName();
    return (source != null
      ? source
      : (caseConstant.getValueObject().toString()));
  }

  /**
   * Returns the label text for the message: the case's own source text when a SwitchCase and its
   * location exist, otherwise the constant's name or value. For the "cpp" dialect the source is
   * expanded to the end of the line and then cut back to the case expression.
   */
  private String getCaseSource( ISwitchStatement switchStatement, Constant caseConstant ) {
    final SwitchCase switchCase = switchStatement.getCase( caseConstant );
    final String caseSourceFromName = getCaseSourceFromName( caseConstant );
    String source = null;
    if( switchCase == null ) {
      return caseSourceFromName;
    }
    final SourceLocation location = switchCase.getSourceLocation();
    if( location == null ) {
      return caseSourceFromName;
    }
    ILanguageDialect langDialect = FAExtensions.getLanguageDialect( switchStatement );
    if( "cpp".equals( langDialect.getId() ) ) {
      source = SourceUtil.getSourceExpandedToTheEndOfTheLine( location, true );
      if( source != null ) {
        // A line with no colon at all is not treated as a case label, so the raw constant value is
        // returned instead.
        if( source.indexOf( ':' ) == -1 ) {
          return caseConstant.getValueObject().toString();
        }
        // Searches for the first colon that ends the label, skipping "::" and a quoted ':'
        // character. Example: in "case Color::Red: x" the colon at 10 is followed by ':', so the
        // search resumes at 12 and stops at 15; the cut gives "case Color::Red", then
        // "Color::Red".
        int singleColonPosition = -1;
        int startSearchFrom = 0;
        while( singleColonPosition == -1 && source.length() > startSearchFrom ) {
          int colonPosition = source.indexOf( ':', startSearchFrom );
          if( colonPosition == -1 ) {
            break;
          }
          else if( ((source.length() > (colonPosition + 1)) && (source.charAt( colonPosition + 1 ) == ':')) ) {
            startSearchFrom = colonPosition + 2;
          }
          else if( (colonPosition > 0 && (source.length() > (colonPosition + 1)))
            && (source.charAt( colonPosition + 1 ) == '\'')
            && (source.charAt( colonPosition - 1 ) == '\'') ) {
            // Handles "case ':':": the colon at 6 sits between quotes at 5 and 7, so the search
            // resumes at 8 and finds the terminating colon there.
            startSearchFrom = colonPosition + 2;
          }
          else {
            singleColonPosition = colonPosition;
          }
        }
        // A colon at index 0 is not cut, so the whole line is kept.
        if( singleColonPosition > 0 ) {
          source = source.substring( 0, singleColonPosition );
        }
        if( source.startsWith( "case" ) ) {
          source = source.substring( 4 );
        }
        source = source.trim();
      }
    }
    else {
      // Other dialects use the location's source text unchanged.
      source = SourceUtil.getSource( location );
    }
    if( source != null ) {
      return source;
    }
    else {
      return caseSourceFromName;
    }
  }

  /**
   * Joins an entry of the form "case X" for every case whose flow element was not traversed.
   * Default is added only when it was not traversed and is either written explicitly or the rule
   * is set to flag an unreachable implicit default. Each entry carries a leading ", ", and the
   * first one is stripped afterwards. Example: unreached cases 1 and 3 give "case 1", "case 3",
   * each in quotes.
   */
  private String constructMessageArgument( ISwitchStatement switchStatement ) {
    StringBuilder sb = new StringBuilder();
    final SwitchCase[] cases = switchStatement.getCases();
    for( SwitchCase switchCase : cases ) {
      if( !_traversedElements.contains( switchCase.getFlowElement() ) ) {
        Constant caseConstant = switchCase.getConstant();
        sb.append( ", \"case " ); //$NON-NLS-1$
        sb.append( getCaseSource( switchStatement, caseConstant ) );
        sb.append( '"' );
      }
    }
    if( !_traversedElements.contains( switchStatement.getDefaultFlowElement() ) &&
      (UControlFlowElement.checkFlag( switchStatement, UCfeFlags.SWITCH_EXPLICIT_DEFAULT )
        || ((UnnecessarySwitchRule)getDescriptor()).shouldViolateOnUnreachableImplicitDefault()) ) {
      sb.append( ", \"default\"" ) ; //$NON-NLS-1$
    }
    String sMessage = sb.toString();
    // Any appended entry is longer than two characters, so this only drops the leading separator;
    // an empty result means no branch was unreached.
    if( sMessage.length() > 2 ) {
      return sMessage.substring( 2 );
    }
    else {
      return "";
    }
  }

  /**
   * Reports violations for switch statements which contain cases that were never traversed.
   * Violation is reported on the control value of the switch statement.
   */
  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    final Iterator<Map.Entry<ISwitchStatement, FlowPath>> iter = _switchStatements.entrySet().iterator();
    // A switch is skipped if the switch itself, any of its case elements, or its default element
    // lies on a cancelled path.
    final Set<IControlFlowElement> elementsWithCancelledPaths = getElementsWithCancelledPaths();
    while( iter.hasNext() ) {
      final Map.Entry<ISwitchStatement, FlowPath> entry = iter.next();
      final ISwitchStatement switchStatement = entry.getKey();
      boolean bShouldReport = true;
      if( elementsWithCancelledPaths.contains( switchStatement ) ) {
        bShouldReport = false;
      }
      for( SwitchCase switchCase : switchStatement.getCases() ) {
        if( elementsWithCancelledPaths.contains( switchCase.getFlowElement() ) ) {
          bShouldReport = false;
        }
      }
      if( elementsWithCancelledPaths.contains( switchStatement.getDefaultFlowElement() ) ) {
        bShouldReport = false;
      }
      if( !bShouldReport ) {
        continue;
      }
      final String sMessageArgument = constructMessageArgument( switchStatement );
      // An empty argument means every branch was reached, so no violation is created.
      if( sMessageArgument.length() > 0 ) {
        final String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                                new Object[]{ sMessageArgument } );
        FlowPath path = entry.getValue();
        Violation violation = createViolation( this, false, null, switchStatement.getControlValue(), sMessage, path );
        reportViolation( violation );
      }
    }
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
    super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
    _switchStatements.clear();
    _traversedElements.clear();
  }
  
  /*------------------- INNER CLASSES ---------------------------*/

  private final class UnnecessarySwitchViolationDetector extends UnnecessaryConditionViolationDetector {

    protected UnnecessarySwitchViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      // Search can be effectively done on 1-st level of analysis only (no deep search).
      if( getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() > 1 ) {
        // Deeper call frames are passed through without recording, so switches and elements inside
        // called methods are neither collected nor marked traversed.
        return super.preSimulation( element );
      }
      // Only the first encounter of each switch is stored. Switches on a Constant control value
      // are never stored, so this rule never reports them.
      if( element instanceof ISwitchStatement && !_switchStatements.containsKey( element ) ) {
        ISwitchStatement switchStatement = (ISwitchStatement)element;
        if( !(switchStatement.getControlValue() instanceof Constant) ) {
          // The path is cloned because the live path keeps changing as simulation continues.
          _switchStatements.put( switchStatement, getPath().clone() );
        }
      }
      _traversedElements.add( element.getCfgElement() );
      return super.preSimulation( element );
    }

  }
}
