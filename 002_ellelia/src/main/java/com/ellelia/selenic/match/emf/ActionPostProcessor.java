package com.ellelia.selenic.match.emf;

import com.ellelia.selenic.session.CommandsUtil;

import java.util.Objects;
import java.util.function.Function;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.postprocessor.IPostProcessor;
import org.eclipse.emf.ecore.EObject;

/**
 * Adjusts matches produced by EMF Compare specifically for action objects.
 */
public class ActionPostProcessor implements IPostProcessor {
    /**
     * Lowest name similarity for two locator values of the same type to stay matched.
     */
    private static final double SIMILARITY_THRESHOLD = 0.6;

    public ActionPostProcessor() {
    }

    /**
     * First removes matches that fail the command and locator checks, then pairs up runs of
     * unmatched actions between the surviving matches. Removal has to come first so the freed
     * actions can join those runs.
     */
    @Override
    public void postMatch(Comparison comparison, Monitor monitor) {
        EObject leftModel = EmfCompareUtil.getLeftRoot(comparison);
        EObject rightModel = EmfCompareUtil.getRightRoot(comparison);
        EList<EObject> leftActions = ActionMetaModel.getActions(leftModel);
        EList<EObject> rightActions = ActionMetaModel.getActions(rightModel);

        removeBadMatches(comparison, leftActions);

        matchSequencesOfUnmatchedActions(comparison, leftActions, rightActions);
    }

    /**
     * A match is cleared when its commands differ. For find element commands it is also cleared
     * when the locator types differ or the values score below the threshold. Matches with no right
     * side are skipped.
     */
    private static void removeBadMatches(Comparison comparison, EList<EObject> leftActions) {
        for (EObject leftAction : leftActions) {
            Match match = comparison.getMatch(leftAction);
            if (match == null) {
                continue;
            }
            EObject rightAction = match.getRight();
            if (rightAction == null) {
                continue;
            }

            String leftCommand = ActionMetaModel.getCommand(leftAction);
            String rightCommand = ActionMetaModel.getCommand(rightAction);
            if (!Objects.equals(leftCommand, rightCommand)) {
                Logger.getLogger().debug("unmatching - mismatched commands: {} vs {}", leftCommand, rightCommand);
                EmfCompareUtil.nullifyMatch(match);
                continue;
            }

            /**
             * If the command isn't a locator then there is no further comparison to make.
             */
            if (!CommandsUtil.isGeneralFindElementCommand(leftCommand)) {
                continue;
            }

            /**
             * If locator type doesn't match exactly, no match can be made.
             */
            String leftParamUsing = ActionMetaModel.getParameterUsing(leftAction);
            String rightParamUsing = ActionMetaModel.getParameterUsing(rightAction);
            if (!Objects.equals(leftParamUsing, rightParamUsing)) {
                Logger.getLogger().debug("unmatching - locator type not the same: {} vs {}", leftParamUsing, rightParamUsing);
                EmfCompareUtil.nullifyMatch(match);
                continue;
            }

            /**
             * If the locator value is not similar enough, then cancel the match.
             */
            {
                String leftParamValue = ActionMetaModel.getParameterValue(leftAction);
                String rightParamValue = ActionMetaModel.getParameterValue(rightAction);
                double similarity = EmfCompareUtil.getNameSimilarity(leftParamValue, rightParamValue);
                if (similarity < SIMILARITY_THRESHOLD) {
                    Logger.getLogger().debug("unmatching - locator value too dissimilar: {} vs {}", leftParamValue, rightParamValue);
                    EmfCompareUtil.nullifyMatch(match);
                    continue;
                }
            }
        }
    }

    /**
     * Matches sequences of unmatched actions between the two sides.
     *
     * Actions that are already matched are used as endpoints for considering
     * sequences of unmatched actions.
     *
     * Sequences of unmatched actions are considered to match if there are
     * the same number of unmatched actions on each side to simply match them
     * one-to-one and the commands of the two sides are either the same, or are
     * both general find element commands.
     */
    private static void matchSequencesOfUnmatchedActions(Comparison comparison, EList<EObject> leftActions, EList<EObject> rightActions) {
        int startMatchLeftIndex = -1;
        int startMatchRightIndex = -1;
        for (int leftIndex = 0; leftIndex < leftActions.size(); leftIndex++) {
            EObject leftAction = leftActions.get(leftIndex);
            EObject rightAction = getRightSide(comparison, leftAction);
            if (rightAction != null) {
                // The right index comes from the matched object, so the runs between anchors line
                // up by position on both sides.
                int endMatchRightIndex = rightActions.indexOf(rightAction);
                // Adjacent matched actions leave nothing between them to pair.
                if (leftIndex > startMatchLeftIndex + 1) {
                    matchSequence(comparison, leftActions, rightActions, startMatchLeftIndex, leftIndex, startMatchRightIndex, endMatchRightIndex);
                }
                startMatchLeftIndex = leftIndex;
                startMatchRightIndex = endMatchRightIndex;
            }
        }
        matchSequence(comparison, leftActions, rightActions, startMatchLeftIndex, leftActions.size(), startMatchRightIndex, rightActions.size());
    }

    /**
     * Start and end indexes are exclusive anchors. For example, anchors 2 and 6 on the left give 3
     * unmatched actions at 3..5, and the right side must give exactly 3 as well.
     */
    private static void matchSequence(Comparison comparison, EList<EObject> leftActions, EList<EObject> rightActions, int startMatchLeftIndex, int endMatchLeftIndex, int startMatchRightIndex, int endMatchRightIndex) {
        int numLeftSideUnmatched = endMatchLeftIndex - startMatchLeftIndex - 1;
        int numRightSideUnmatched = endMatchRightIndex - startMatchRightIndex - 1;
        // A negative right count, from a right anchor that lies before the previous one, also
        // fails this check.
        if (numLeftSideUnmatched < 1 || numLeftSideUnmatched != numRightSideUnmatched) {
            return;
        }
        /**
         * Check if all unmatched actions have match directions
         * that can be merged. If so, merge them.
         */
        for (int i = startMatchLeftIndex + 1, j = startMatchRightIndex + 1;
                i <= startMatchLeftIndex + numLeftSideUnmatched;
                i++, j++) {
            EObject leftAction = leftActions.get(i);
            EObject rightAction = rightActions.get(j);
            if (getLeftSide(comparison, rightAction) != null) {
                /* Right side is already matched with a different action on left side. Bail. */
                Logger.getLogger().debug("sequence of unmatched actions on left side but not right side");
                return;
            }
            String leftCommand = ActionMetaModel.getCommand(leftAction);
            String rightCommand = ActionMetaModel.getCommand(rightAction);
            if (!Objects.equals(leftCommand, rightCommand)) {
                if (CommandsUtil.isGeneralFindElementCommand(leftCommand) && CommandsUtil.isGeneralFindElementCommand(rightCommand)) {
                    /* both are find element commands; it's ok to continue with matching */
                } else {
                    Logger.getLogger().debug("sequence of unmatched actions on left and right side but incompatible commands");
                    return;
                }
            }
        }
        // Pairs the run one to one in order, merging the right action's match into the left's.
        for (int i = startMatchLeftIndex + 1, j = startMatchRightIndex + 1;
                i <= startMatchLeftIndex + numLeftSideUnmatched;
                i++, j++) {
            EObject leftActionToMatch = leftActions.get(i);
            EObject rightActionToMatch = rightActions.get(j);
            Match leftMatch = comparison.getMatch(leftActionToMatch);
            Match rightMatch = comparison.getMatch(rightActionToMatch);
            EmfCompareUtil.resetMatch(comparison, leftMatch, rightMatch, rightActionToMatch);
        }
    }

    private static EObject getRightSide(Comparison comparison, EObject leftSide) {
        return getSide(comparison, leftSide, match -> match.getRight());
    }

    private static EObject getLeftSide(Comparison comparison, EObject rightSide) {
        return getSide(comparison, rightSide, match -> match.getLeft());
    }

    private static EObject getSide(Comparison comparison, EObject side, Function<Match, EObject> sideFunction) {
        Match match = comparison.getMatch(side);
        return match != null ? sideFunction.apply(match) : null;
    }

    @Override
    public void postDiff(Comparison comparison, Monitor monitor) {
    }

    @Override
    public void postRequirements(Comparison comparison, Monitor monitor) {
    }

    @Override
    public void postEquivalences(Comparison comparison, Monitor monitor) {
    }

    @Override
    public void postConflicts(Comparison comparison, Monitor monitor) {
    }

    @Override
    public void postComparison(Comparison comparison, Monitor monitor) {
    }
}
