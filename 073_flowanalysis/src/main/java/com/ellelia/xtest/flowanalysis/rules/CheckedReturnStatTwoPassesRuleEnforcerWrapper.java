package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathComments;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class which implements the checked return satements rule. It is two pass rule i.e. (paths are built twice). The first
 * pass constructs a set of paths for which we would like to find all possible suspecious points (points which match
 * provided method invocations or fields). Then all collected points are added to the second call graph explorer and the
 * points which are called by a previously build path are detected and then for every point detected it's paths are
 * constracted and then for every such path violation detector matches the suspicious poin and reports the violation.
 */
public class CheckedReturnStatTwoPassesRuleEnforcerWrapper
{
  /** list of all enforcers which were created in the first pass */
  private List<CheckedReturnStatFirstPassRuleEnforcer> _createdEnforcers = new ArrayList<CheckedReturnStatFirstPassRuleEnforcer>();

  /** flag which tells whether we can create the second pass enforcer form already collected data */
  private boolean _bDataReadyForSecondPass = false;

  /** list of violations ready for report (filtered by methods) */
  private Set<CheckedReturnStatViolation> _filteredViolations = null;

  /** list of all potential suspicious points */
  private Set<IControlFlowElement> _violationPoints = null;

  /**
   * Returns a rule enforcer depending on state (first pass or second pass)
   * @param params parameters passed to a rule enforcer
   * @param descriptor the descriptor of the rule to be passed to the enforcer
   * @return the enforcer
   */
  public synchronized IRuleEnforcer getEnforcer( ParameterizableMap params, IRuleDescriptor descriptor )
  {
    // Pass zero is the first pass; any other pass number is treated as the second pass.
    if( descriptor.getPassNumber() == 0 ) {
      // first pass
      CheckedReturnStatFirstPassRuleEnforcer result = new CheckedReturnStatFirstPassRuleEnforcer(params, descriptor);

      // Every first pass enforcer is kept so its violations can be gathered once the second pass
      // starts.
      _createdEnforcers.add( result );

      // A new first pass enforcer makes the earlier prepared data stale, so preparation runs again
      // on the next second pass request.
      _bDataReadyForSecondPass = false;

      return result;
    }
    else {
      // second pass:
      if( !_bDataReadyForSecondPass ) {
        // data not prepared - we are in the first second pass call so we have
        // to process data found in the first pass
        prepareDataForSecondPass();
        // Preparation runs once per batch; later second pass enforcers share the same filtered
        // sets.
        _bDataReadyForSecondPass = true;
      }

      CheckedReturnStatSecondPassRuleEnforcer result = new CheckedReturnStatSecondPassRuleEnforcer(params,
        descriptor, _filteredViolations, _violationPoints);

      return result;
    }
  }

  /**
   * Compares two violations if first violation is better returns true else returns false
   * @param violation1 violation to compare
   * @param violation2 violation to compare
   * @return true if violation1 is better than violation2 else false
   */
  private boolean isBetter( CheckedReturnStatViolation violation1, CheckedReturnStatViolation violation2 )
  {
    // Returns false when violation1 has no source location, so a located violation is never
    // replaced by one without a location.
    boolean result = false;

    // if violation1 doesn't have source location it is worse - consider violation2 better
    if( violation1.getPath().getFlowPath().getFirstPathElement().getCfgElement().getSourceLocation() != null ) {

      // The total number of returns is compared first; for example 3 checked plus 2 unchecked (5)
      // beats 4 checked plus 0 unchecked (4).
      if( violation1._checkedCount + violation1._notCheckedCount > violation2._checkedCount
          + violation2._notCheckedCount ) {
        result = true;
      }
      else if( violation1._checkedCount + violation1._notCheckedCount < violation2._checkedCount
          + violation2._notCheckedCount ) {
        result = false;
      }
      else {
        // When totals are equal, the violation with more checked returns wins.
        if( violation1._checkedCount > violation2._checkedCount ) {
          result = true;
        }
        else if( violation1._checkedCount < violation2._checkedCount ) {
          result = false;
        }
        else {
          // A final tie is broken by the smaller source location text, so the choice does not
          // depend on set iteration order.
          if( violation1.getPath().getFlowPath().getFirstPathElement().getCfgElement().getSourceLocation().toString().compareTo(
            violation2.getPath().getFlowPath().getFirstPathElement().getCfgElement().getSourceLocation().toString() ) < 0 ) {
            result = true;
          }
          else {
            result = false;
          }
        }
      }
    }
    return result;
  }

  /**
   * This method processes violations found in the first pas. Finds the best called path and prepares data for the
   * second pass
   */
  private void prepareDataForSecondPass()
  {
    // Collect all violations found in all created rule enforcers
    Set<CheckedReturnStatViolation> violations = new LinkedHashSet<CheckedReturnStatViolation>();
    // A LinkedHashSet keeps the first pass order and drops violations that are equal under
    // Violation equality.
    for( CheckedReturnStatFirstPassRuleEnforcer enforcer : _createdEnforcers ) {
      violations.addAll( enforcer.getViolations() );
    }

    _filteredViolations = new HashSet<CheckedReturnStatViolation>();
    _violationPoints = new HashSet<IControlFlowElement>();
    // Each end element and method name pair is handled once, and one best violation is kept for
    // it.
    Set<Pair<IControlFlowElement, String>> donePoints = new HashSet<Pair<IControlFlowElement, String>>();

    // Go through the violations list and collect the best violation for the
    // method
    for( CheckedReturnStatViolation violation : violations ) {
      
      IControlFlowElement lastElement = violation.getPath().getFlowPath().getLastPathElement().getCfgElement();
      IControlFlowElement firstElement = violation.getPath().getFlowPath().getFirstPathElement().getCfgElement();
      String sMethodName = violation._sMethodName;
      Pair<IControlFlowElement, String> identifier = new Pair<IControlFlowElement, String>( lastElement, sMethodName );

      // Ignore method names which has already been considered
      if( donePoints.contains( identifier ) || firstElement.getSourceLocation() == null || lastElement.getSourceLocation() == null ) {
        // Violations whose first or last element has no source location are never chosen as the
        // starting violation for a pair.
        continue;
      }

      // This is a new method so find its best violation
      CheckedReturnStatViolation chosenViolation = violation;
      // This scans every violation for each new pair, so the cost grows with the square of the
      // violation count.
      for( CheckedReturnStatViolation violation2 : violations ) {
        IControlFlowElement lastElement2 = violation2.getPath().getFlowPath().getLastPathElement().getCfgElement();
        String sMethodName2 = violation2._sMethodName;
        Pair<IControlFlowElement, String> identifier2 = new Pair<IControlFlowElement, String>( lastElement2, sMethodName2 );

        // isBetter itself rejects a candidate that has no source location at its first element.
        if( identifier.equals( identifier2 ) && isBetter( violation2, chosenViolation ) ) {
          chosenViolation = violation2;
        }
      }

      // Add found violation to filteredViolations set and then mark the method
      // as done
      _filteredViolations.add( chosenViolation );

      // The chosen violation's end element is the point the second pass matcher will look for.
      _violationPoints.add( chosenViolation.getPath().getFlowPath().getLastPathElement().getCfgElement() );

      // The pair is marked done only after its best violation is stored, so later violations with
      // the same pair are skipped.
      donePoints.add( identifier );
    }

    // Clear the created enforcers so that we don't have to hold them in the memory
    _createdEnforcers.clear();
  }

  /**
   * Class represents a checked return statement rule violation
   */
  public final static class CheckedReturnStatViolation extends Violation
  {
    /** version used for Serializable interface */
    private static final long serialVersionUID = 1L;

    /** name of the method invoked on a checked variable */
    private String _sMethodName;
    /** number of checked returns for this method */
    private int _checkedCount = 0;
    /** number of not checked returns for this method */
    private int _notCheckedCount = 0;

    /** The initial expression which is a violation start */
    private final IPathElement _pointElement;
    /** The second expression which causes violation start */
    private final IPathElement _causeElement;
    /** number of paths counted as a presentation paths */
    public int _presentationPathCount = 0;

    /**
     * @return the _causeElement
     */
    public IPathElement getCauseElement()
    {
      return _causeElement;
    }

    /**
     * @return the _pointElement
     */
    public IPathElement getPointElement()
    {
      return _pointElement;
    }
    
    /**
     * Construct the violation
     * @param path the path which contains a violation
     * @param begining the pointer which points to element where SP was found
     * @param ruleEnforcer the rule enforcer which detected the violation
     * @param sErrorMessagePattern pattern of the error message for the violation
     * @param cViolationHeaderLocationDescriptorType type of the header location descriptor
     * @param importantPoints list of important points to be kept in the first element of a path
     * @param comments comments that were added to a path
     * @param sMethodName name of the method invoked on a checked variable
     * @param checkedCount number of checked returns for this method
     * @param notCheckedCount number of not checked returns for this method
     * @param causeElement The second expression which causes violation start
     * @param pointElement The initial expression which is a violation start
     */
    public CheckedReturnStatViolation(FlowPath path, IFlowPathElementPointer beginning,
      IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
      char cViolationHeaderLocationDescriptorType, Set<Integer> importantPoints, ViolationPathComments comments,
      String sMethodName, int checkedCount, int notCheckedCount, IPathElement causeElement, IPathElement pointElement)
    {
      // The given path is wrapped in a FinishedFlowPath before it is passed to the base violation.
      super(new FinishedFlowPath( path ), beginning, ruleEnforcer, sErrorMessagePattern,
        cViolationHeaderLocationDescriptorType, importantPoints, comments);

      _sMethodName = sMethodName;
      _checkedCount = checkedCount;
      _notCheckedCount = notCheckedCount;
      _causeElement = causeElement;
      _pointElement = pointElement;
    }

    /**
     * Returns false since these paths shouldn't be merged together
     */
    @Override
    public boolean isMergeNamedPaths()
    {
      // Returning false keeps each method's violation as a separate path instead of merging it
      // with paths of the same name.
      return false;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
      // Equality and hashing are left to Violation, and the sets in the wrapper rely on that.
      return super.equals( obj );
    }

    /**
     * Provide a hashCode implementation for this class if equals is overridden
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
      return super.hashCode();
    } 
  }
}
