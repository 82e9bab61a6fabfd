/*
 * Builds decision coverage inside coverable items opened through the base builder. Each decision
 * gathers outcomes, and each outcome gets an id made of the current item's id, '$' and a per-item
 * counter. Ending a decision adds one element per outcome to that item's static info. Decisions
 * nest on a stack, and ending an item or asking for infos first closes any open decisions. Covered
 * outcomes are recorded by outcome id in the shared dynamic info, under a weak test case
 * identifier.
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.IDecisionCoverageInfoBuilder;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class DecisionCoverageInfoBuilder extends
                                        AbstractCoverageInfoBuilder<DecisionCoverageStaticInfo> implements
                                                                                                IDecisionCoverageInfoBuilder {

  /**
   * Last outcome number handed out per item id. It keeps growing across decisions in the same item
   * and is never reset.
   */
  private final Map<String, Integer> _elementIdsMap = new HashMap<String, Integer>();

  /**
   * Outer decisions set aside by a nested startDecision, restored when the inner one ends.
   */
  private final Stack<Decision> _openedDecisions = new Stack<Decision>();

  private Decision _currentDecision = null;

  public DecisionCoverageInfoBuilder(ITestableInput input, List<IStaticCoverageInfo> staticInfos,
                                     Set<String> modifiedSymbols) {
    // Re-keys the loaded static infos by coverable item, so getStaticInfo reuses them instead of
    // creating new ones.
    super(input, "DC", convertInfos(staticInfos), modifiedSymbols);
  }

  private static Map<CoverableItem, DecisionCoverageStaticInfo> convertInfos(List<IStaticCoverageInfo> staticInfos) {
    final Map<CoverableItem, DecisionCoverageStaticInfo> resultMap = new HashMap<CoverableItem, DecisionCoverageStaticInfo>();
    for (IStaticCoverageInfo coverageInfo : staticInfos) {
      // Infos of any other class are skipped with a warning. If two infos share an item, the later
      // one wins.
      if (!(coverageInfo instanceof DecisionCoverageStaticInfo)) {
        Logger.getLogger().warn("Skipped unrecognized static coverage info");
        continue;
      }
      resultMap.put(coverageInfo.getCoverableItem(), (DecisionCoverageStaticInfo)coverageInfo);
    }
    return resultMap;
  }

  /** {@inheritDoc} */
  @Override
  protected DecisionCoverageStaticInfo createStaticInfo(CoverableItem item, boolean bIncludeInStatistics) {
    // A new info starts with no elements; endDecision fills it.
    return new DecisionCoverageStaticInfo(getTestableInput(), item, bIncludeInStatistics,
                                          new ArrayList<CoverableElement>());
  }

  public void startDecision(ISourceRange range) {
    final CoverableItem currentItem = getCurrentItem();
    if (currentItem == null) {
      throw new IllegalStateException("No item started");
    }
    if (_currentDecision != null) {
      // Stack.add puts the outer decision on top just like push, so endDecision's pop resumes it.
      _openedDecisions.add(_currentDecision);
    }
    _currentDecision = new Decision(range);
  }

  public String addOutcome() {
    // The outcome has no ranges of its own, but getElements still gives it the decision range.
    return addOutcome(Collections.<ISourceRange> emptyList());
  }

  public String addOutcome(ISourceRange range) {
    final List<ISourceRange> ranges = new ArrayList<ISourceRange>();
    ranges.add(range);
    return addOutcome(ranges);
  }

  public String addOutcome(List<ISourceRange> ranges) {
    if (_currentDecision == null) {
      throw new IllegalStateException("No decision started");
    }
    // For item id "f", the first three outcomes get "f$1", "f$2" and "f$3". A later decision in
    // "f" continues with "f$4".
    final String sId = generateElementId(getCurrentItem().getId());
    _currentDecision.addOutcome(ranges, sId);
    return sId;
  }

  private String generateElementId(String itemId) {
    Integer elemNum = _elementIdsMap.get(itemId);
    if (elemNum == null) {
      elemNum = 0;
    }
    elemNum += 1;
    _elementIdsMap.put(itemId, elemNum);
    return itemId + '$' + String.valueOf(elemNum);
  }

  public void endDecision() {
    if (_currentDecision == null) {
      throw new IllegalStateException("No decision started");
    }
    // The static info is fetched, or created, before getElements runs. getElements throws if the
    // decision has fewer than two outcomes, which leaves the decision open.
    final DecisionCoverageStaticInfo currentInfo = getCurrentStaticInfo();
    final List<DecisionCoverableElement> elements = _currentDecision.getElements();
    for (DecisionCoverableElement element : elements) {
      currentInfo.addElement(element);
    }
    _currentDecision = _openedDecisions.isEmpty() ? null : _openedDecisions.pop();
  }

  @Override
  public void endCoverableItem() {
    // Open decisions must close while their item is still current, because endDecision adds
    // elements to the current item's static info.
    closeOpenedDecisions();
    super.endCoverableItem();
  }

  /** {@inheritDoc} */
  @Override
  protected void prepareForInfoCreation() {
    super.prepareForInfoCreation();
    // Runs before static or dynamic infos are produced, so elements of unfinished decisions still
    // reach the results.
    closeOpenedDecisions();
  }

  private void closeOpenedDecisions() {
    while (_currentDecision != null) {
      endDecision();
    }

  }

  public void addCoveredOutcome(TestCaseIdentifier identifier, String sOutcomeId) {
    // Coverage is stored under the weak identifier from CoverageUtil, not the one passed in.
    identifier = CoverageUtil.getWeakTestCaseIdentifier(identifier);
    addCoveredElement(identifier, sOutcomeId);
  }

  private class Decision {

    public Decision(ISourceRange range) {
      _range = range;
    }

    public void addOutcome(List<ISourceRange> ranges, String sId) {
      _outcomes.add(new Outcome(ranges, sId));
    }

    /**
     * Each element's ranges are the decision range followed by the outcome's own ranges. For
     * example, decision range D with outcomes [A] and [] gives elements [D, A] and [D].
     */
    public List<DecisionCoverableElement> getElements() {
      final List<DecisionCoverableElement> result = new ArrayList<DecisionCoverableElement>();
      if (_outcomes.size() < 2) {
        throw new IllegalStateException("There should be at least two outcomes in decision");
      }
      for (Outcome outcome : _outcomes) {
        final List<ISourceRange> ranges = new ArrayList<ISourceRange>();
        ranges.add(_range);
        ranges.addAll(outcome.getRanges());
        result.add(new DecisionCoverableElement(outcome.getId(), ranges));
      }
      return result;
    }

    private final ISourceRange _range;
    private final List<Outcome> _outcomes = new ArrayList<Outcome>();
  }

  private static class Outcome {
    public Outcome(List<ISourceRange> ranges, String sId) {
      _ranges = ranges;
      _sId = sId;
    }

    public List<ISourceRange> getRanges() {
      return _ranges;
    }

    public String getId() {
      return _sId;
    }

    private final List<ISourceRange> _ranges;
    private final String _sId;
  }

}
