/*
 * Reduces the collected Data records to at most one FAViolation per pair of point CFG element and
 * method name. postProcessRuleData casts the rule data and hands its list to filterViolations,
 * which groups the records and keeps the best of each group according to isBetter. The ranking is:
 * most total observations, then most checked, then the lexicographically smallest cause source
 * location. CheckedReturnStatViolation turns off named-path merging, so the choice made here is
 * final.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathComments;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CheckedReturnStatRulePostProcessor implements IRulePostProcessor {

  /**
   * Universal serial id.
   */
  private static final long  serialVersionUID = 5188816842404762516L;

  /**
   * Violation type that also stores the cause and point path elements of the flagged path.
   */
  public static final class CheckedReturnStatViolation extends Violation {

    /**
     * Universal serial id.
     */
    private static final long  serialVersionUID = 1L;

    private final IPathElement _pointElement;
    private final IPathElement _causeElement;
    /**
     * Public and mutable; starts at 0 and is not touched in this class.
     */
    public int                 _presentationPathCount = 0;

    public CheckedReturnStatViolation( FlowPath path,
                                       IFlowPathElementPointer beginningPointer,
                                       IRuleEnforcer ruleEnforcer,
                                       String sErrorMessagePattern,
                                       char cViolationHeaderLocationDescriptorType,
                                       Set<Integer> importantPoints,
                                       ViolationPathComments comments,
                                       IPathElement causeElement,
                                       IPathElement pointElement ) {
      // The path is wrapped in a FinishedFlowPath before being handed to Violation.
      super( new FinishedFlowPath( path ),
             beginningPointer,
             ruleEnforcer,
             sErrorMessagePattern,
             cViolationHeaderLocationDescriptorType,
             importantPoints,
             comments );
      _causeElement = causeElement;
      _pointElement = pointElement;
    }

    @Override
    public boolean isMergeNamedPaths() {
      // never merge. Merging is handled in post processor
      return false;
    }

    public IPathElement getCauseElement() {
      return this._causeElement;
    }

    public IPathElement getPointElement() {
      return this._pointElement;
    }

  }

  /**
   * One record per finding: the violation, a method name and the two counts that isBetter
   * compares.
   */
  public static final class Data implements Serializable {
    /**
     * Universal serial id.
     */
    private static final long  serialVersionUID         = 5423516277237372702L;
    private final FAViolation  _violation;
    private final String       _sMethodName;
    private final int          _checkedCount;
    private final int          _notCheckedCount;

    public Data(FAViolation violation, String sMethodName, int checkedCount, int notCheckedCount) {
      _violation = violation;
      _sMethodName = sMethodName;
      _checkedCount = checkedCount;
      _notCheckedCount = notCheckedCount;
    }
  }

  /**
   * Example: a (3 checked, 1 not) vs b (2, 1): totals 4 > 3, so a is better. a (2, 2) vs b (3, 1):
   * totals tie at 4, and checked 2 < 3, so not better. When the counts tie fully, the cause source
   * location strings decide, and the smaller one wins.
   */
  private boolean isBetter( Data violation1, Data violation2 ) {
    // A first record without a cause source location never wins. In filterViolations the second
    // argument always has a non-null cause location, so the string comparison below never sees
    // null there.
    if( violation1._violation.getCauseElement().getCfgElement().getSourceLocation() == null ) {
      return false;
    }
    if( violation1._checkedCount + violation1._notCheckedCount > violation2._checkedCount
                                                                              + violation2._notCheckedCount ) {
      return true;
    }
    else if( violation1._checkedCount + violation1._notCheckedCount < violation2._checkedCount
                                                                                   + violation2._notCheckedCount ) {
      return false;
    }
    if( violation1._checkedCount > violation2._checkedCount ) {
      return true;
    }
    else if( violation1._checkedCount < violation2._checkedCount ) {
      return false;
    }
    return violation1._violation.getCauseElement().getCfgElement().getSourceLocation().toString()
                                                                                  .compareTo( violation2._violation.getCauseElement()
                                                                                                                   .getCfgElement()
                                                                                                                   .getSourceLocation()
                                                                                                                   .toString() ) < 0;
  }

  /**
   * Quadratic scan over the records. For each record not yet handled whose cause and point both
   * have source locations, it finds every record with the same (point element, method name) key
   * and keeps the best. It then marks the key as done. Output order follows the first qualifying
   * record of each key.
   */
  private List<FAViolation> filterViolations( List<Data> violations ) {
    List<FAViolation> result = new ArrayList<FAViolation>();
    Set<Pair<IControlFlowElement, String>> donePoints = new HashSet<Pair<IControlFlowElement, String>>();
    for( Data violation : violations ) {
      IControlFlowElement lastElement = violation._violation.getPointElement().getCfgElement();
      IControlFlowElement firstElement = violation._violation.getCauseElement().getCfgElement();
      Pair<IControlFlowElement, String> identifier = new Pair<IControlFlowElement, String>( lastElement,
                                                                                           violation._sMethodName );
      // A key whose earlier records lack locations can still be reported later through another
      // record with the same key.
      if( !donePoints.contains( identifier ) &&
          firstElement.getSourceLocation() != null &&
          lastElement.getSourceLocation() != null ) {
        Data chosenViolation = violation;
        // The scan includes the current record itself. isBetter on equal records returns false, so
        // ties keep the earlier choice.
        for( Data violation2 : violations ) {
          Pair<IControlFlowElement, String> identifier2 = new Pair<IControlFlowElement, String>( violation2._violation.getPointElement()
                                                                                                                      .getCfgElement(),
                                                                                                 violation2._sMethodName );
          if( identifier.equals( identifier2 ) ) {
            if( isBetter( violation2, chosenViolation ) ) {
              chosenViolation = violation2;
            }
          }
        }
        donePoints.add( identifier );
        result.add( chosenViolation._violation );
      }
    }
    return result;
  }

  @Override
  public List<FAViolation> postProcessRuleData( String sRuleId,
                                                RuleEnforcerData<?> ruleData ) {
    // The rule data must be a CheckedReturnStatRuleEnforcerData, otherwise the cast throws
    // ClassCastException.
    CheckedReturnStatRuleEnforcerData data = (CheckedReturnStatRuleEnforcerData)ruleData;
    return filterViolations( data.getViolations() );
  }
}
