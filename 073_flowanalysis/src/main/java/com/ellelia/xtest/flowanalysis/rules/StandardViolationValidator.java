package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.cfg.validator.UCfgValidator;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Validates violations found by a rule enforcer and reports them
 * to the enforcer.<br>
 *
 */
public abstract class StandardViolationValidator implements IViolationValidator {

  private final IRuleEnforcer _enforcer;
  private PerformanceMeter _pathsVerifyingPerformanceMeter = null;

  /*
   * Constructs a new instance of validator.
   * @param enf the enforcer whose violations are validated and notified.
   */
  protected StandardViolationValidator( IRuleEnforcer enf ) {
    _enforcer = enf;
    _pathsVerifyingPerformanceMeter = URuleEnforcer.getMeter( _enforcer, "validation" );
  }

  /*
   * Forces verification of path for violation and in case of success adds text to it.
   */
  @Override
  public final void validate( List<Violation> violations ) {
    // When the context does not ask for one-element path violations to be completed, those
    // violations are reported at once and removed from the list, so later steps only see
    // violations that still need path checks.
    if( !_enforcer.getContext().completeOneElementPathViolations() ) {
      Iterator<Violation> iterator = violations.iterator();
      while( iterator.hasNext() ) {
        Violation violation = iterator.next();
        if( violation.isOneElementPathViolation() && notifyAboutFoundViolations() ) {
          _enforcer.notifyViolationFound( violation );
          iterator.remove();
        }
      }
    }
    // Nothing left to check; returning here also keeps both meters from being started for an empty
    // batch.
    if( violations.isEmpty() ) {
      return;
    }
    // The static meter is shared by all validators and the instance meter is per enforcer; the
    // finally block stops both even if validation throws.
    _TOTAL_COMPLETION.start();
    _pathsVerifyingPerformanceMeter.start();
    try {
      performValidation( violations );
    }
    finally {
      _pathsVerifyingPerformanceMeter.stop();
      _TOTAL_COMPLETION.stop();
    }
  }

  /*
   * Rejects unprocessed code elements (except reportable ones of kind 2)
   * and elements that fail cfg validation.
   */
  @Override
  public boolean validate( IControlFlowElement cfe ) {
    // Unprocessed code passes only when it is of kind 2 and assembly-code reporting is enabled;
    // every other unprocessed element rejects the whole violation.
    if( cfe instanceof IUnprocessedCodeElement
        && (((IUnprocessedCodeElement)cfe).getKind() != 2
            || _enforcer.getContext().getPreferences().isAssemblyCodeReportingDisabled()) ) {
      Logger.INSTANCE.debug( "Validation error: unprocessed code element found." ); //$NON-NLS-1$
      return false;
    }

    String errorMessage = UCfgValidator.validateCfe( cfe.getCfg(), cfe );
    if( errorMessage != null ) {
      Logger.INSTANCE.debug( errorMessage );
      return false;
    }

    return true;
  }

  private void performValidation( List<Violation> violations ) {

    // Validate CFEs
    int length = violations.size();
    // One entry per violation, in the same order: a singleton set means the beginning path failed
    // CFE checks, null means the result is still undecided.
    List<Set<PathBuildingInstruction>> result = new ArrayList<>();
    for( int i = 0; i < length; i++ ) {
      if( !validateCFEs( violations.get( i ) ) ) {
        result.add( Collections.singleton( PathBuildingInstruction.CANCEL_PATH_INVALID ) );
      }
      else {
        result.add( null );
      }
    }

    // Check if path completer is available
    // If not - simply check last violation point
    // otherwise check for complete path
    final IPathBeginningCompleter pathBeginningCompleter = getPathBeginningCompleter();
    // With no completer, undecided violations get an empty status, which checkViolations treats as
    // valid and does not log.
    if( pathBeginningCompleter == null ) {
      // Fill statuses for violations that have them still null
      for( int i = 0; i < result.size(); i++ ) {
        if( result.get( i ) == null ) {
          result.set( i, new HashSet<>( 0 ) );
        }
      }

      // Handle violations that got non-empty statuses
      // Report violations if necessary
      checkViolations( violations, result );
      // Violations are notified here unless already reported by checkViolations because
      // shouldHideInvalid returned true.
      if( notifyAboutFoundViolations() ) {
        List<Violation> toNotify = new ArrayList<>();
        for( int i = 0; i < result.size(); i++ ) {
          if( result.get( i ).isEmpty() || !shouldHideInvalid( violations.get( i ), result.get( i ) ) ) {
            toNotify.add( violations.get( i ) );
          }
        }
        notifyViolationsFound( toNotify );
      }
      return;
    }

    // Assemble listeners for violations that have
    // null statuses and might be reported
    // Listeners collect the cancellation statuses.
    IPathBuilderListener[] listeners = new IPathBuilderListener[length];
    // Counts the undecided violations; listeners stays indexed by the original position, with null
    // where a violation was already rejected.
    int size = 0;
    for( int i = 0; i < length; i++ ) {
      if( result.get( i ) == null ) {
        // Each listener writes into the status set stored in result, so cancellations reported
        // during completion show up directly in result.
        final Set<PathBuildingInstruction> c = new HashSet<>( 1 );
        result.set( i, c );
        listeners[i] = new PathBuilderListener() {
          @Override
          public void pathBuildingCancelled( final IPathGrowthListener cancellingValidator,
                                             final PathBuildingInstruction cancellingStatus,
                                             final List<FlowPath> cancelledPaths ) {
            c.add( cancellingStatus );
          }

          @Override
          public void pathCancelled( final FlowPath cancelledPath,
                                     final IPathGrowthListener cancellingValidator,
                                     final PathBuildingInstruction cancellingStatus ) {
            c.add( cancellingStatus );
          }
        };
        ++size;
      }
    }

    // Call for path beginning completer
    Violation[] violationsToComplete = new Violation[size];
    IPathBuilderListener[] listenersForCompletion = new IPathBuilderListener[size];
    int t = 0;
    for( int i = 0; i < length; i++ ) {
      if( listeners[i] != null ) {
        violationsToComplete[t] = violations.get( i );
        listenersForCompletion[t] = listeners[i];
        ++t;
      }
    }
    Collection<IViolation> completedViolations = null;
    completedViolations = pathBeginningCompleter.completePath( violationsToComplete,
                                                               listenersForCompletion );
    // A null return means completion failed as a whole, so every violation that was sent to the
    // completer is marked infeasible.
    if( completedViolations == null ) {
      // If path is considered infeasible
      // Mark all violations that got listeners
      // with CANCEL_PATH_INFEASIBLE status
      for( int i = 0; i < length; i++ ) {
        if( listeners[i] != null ) {
          result.get( i ).add( PathBuildingInstruction.CANCEL_PATH_INFEASIBLE );
        }
      }

      // And check for reporting
      checkViolations( violations, result );
      return;
    }

    // Check infeasible paths
    t = 0;
    // The walk must follow the same order as the packing loop so that t stays aligned with i.
    for( int i = 0; i < length; i++ ) {
      if( listeners[i] != null ) {
        if( !completedViolations.contains( violationsToComplete[t] ) ) {
          // A violation that was not completed keeps any statuses its listener collected;
          // infeasible is added only when none arrived.
          if( result.get( i ).isEmpty() ) {
            /*
             * If the path is infeasible but has no status
             * Set status manually
             */
            result.get( i ).add( PathBuildingInstruction.CANCEL_PATH_INFEASIBLE );
          }
        }
        else {
          // A completed violation is treated as valid even if its listener recorded cancellations
          // on other paths.
          result.set( i, new HashSet<>( 0 ) );
        }
        ++t;
      }
    }

    // Check for violations to report
    checkViolations( violations, result );
  }

  /**
   * Notifies every violation in the list regardless of its status.
   */
  private void notifyViolationsFound( List<Violation> violations ) {
    for( IViolation violation : violations ) {
      getEnforcer().notifyViolationFound( violation );
    }
  }

  /**
   * If path completer could not be found then violations 
   * get their statuses immediately.
   * @return path completer or null if none are available
   */
  protected abstract IPathBeginningCompleter getPathBeginningCompleter();

  public boolean notifyAboutFoundViolations() {
    return true;
  }

  /**
   * Tells whether this violation should be hidden for the given 'validationStatuses'.
   * True by default.<br>
   * @return true if the violation should be hidden.
   */
  protected boolean shouldHideInvalid( Violation violation,
                                       Set<PathBuildingInstruction> validationStatuses ) {
    return true;
  }

  /*
   * Logs violations that got non-empty statuses and reports them
   * with their validation status if they should be hidden
   */
  private void checkViolations( List<Violation> violations,
                                List<Set<PathBuildingInstruction>> result ) {
    int length = violations.size();
    for( int i = 0; i < length; i++ ) {
      Set<PathBuildingInstruction> status = result.get( i );
      // An empty status marks a valid violation; only non-empty statuses are logged and possibly
      // reported here.
      if( !status.isEmpty() ) {
        Violation violation = violations.get( i );
        String sValidationStatus = PathBuildingInstruction.combineStatusDescriptions( status );

        // Log status
        StringBuilder sb = new StringBuilder( "Violation validation finished with: " ); //$NON-NLS-1$
        sb.append( sValidationStatus );
        sb.append( " for rule " + //$NON-NLS-1$
                   violation.getRuleEnforcer().getDescriptor().getRuleDescription().getRuleId() );
        sb.append( " for violation point: " + //$NON-NLS-1$
                   violation.getEnd().getPathElement() );
        Logger.INSTANCE.info( sb.toString() );

        // Report the violation with its validation status
        if( shouldHideInvalid( violation, status ) ) {
          violation.setValidationString( sValidationStatus );
          getEnforcer().notifyViolationFound( violation );
        }
      }
    }
  }

  private boolean validateCFEs( Violation violation ) {
    // Checks every element at the beginning of the path; the first invalid one stops the scan.
    Iterator iter = violation.getBeginning().iterator();
    while( iter.hasNext() ) {
      IPathElement pe = (IPathElement)iter.next();
      if( !validate( pe.getCfgElement() ) ) {
        return false;
      }
    }
    return true;
  }

  protected final IRuleEnforcer getEnforcer() {
    return _enforcer;
  }

  private final static PerformanceMeter _TOTAL_COMPLETION = UProfiler.getMeter( "Total path verifying" ); //$NON-NLS-1$
}
