package com.ellelia.selenic.match;

import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.ITestClassInvocation;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.util.USystemProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/**
 * Builds and runs action comparisons to find the most recent action that also
 * occurred in some other session.
 */
public final class ActionComparisonUtil {

    private ActionComparisonUtil() {
    }

    /**
     * Finds the most recent passing action matching the given source action in
     * other test sessions.
     *
     * @param sourceAction          The source action.
     * @param previousSessions      A list of other test sessions to check.
     * @param requireDom            If true, will only return an action that has DOM data.
     * @return the most recent action or null if none
     * @throws IOException on I/O error
     */
    public static ITestAction findMostRecentPassingAction(ITestAction sourceAction, List<ISession> previousSessions,
            boolean requireDom) throws IOException {
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        ITestAction[] actionRef = new ITestAction[1];

        findMatchingAction(sourceAction, previousSessions, true, requireDom, action -> {
            actionRef[0] = action;
            // Returning false stops the search at the first accepted match, which is the most
            // recent one in session order.
            return false; // only fetch one action, it is the most recent action
        });

        return actionRef[0];
    }

    /**
     * Finds the actions matching the given source action in other test
     * sessions.
     *
     * @param sourceAction          The source action.
     * @param previousSessions      A list of other test sessions to check.
     * @param requirePassing        If true, will only return passing test actions.
     * @param requireDom            If true, will only return actions that have DOM data.
     * @return the matching actions or empty list if none
     * @throws IOException on I/O error
     */
    public static List<ITestAction> findMatchingActions(ITestAction sourceAction, List<ISession> previousSessions,
            boolean requirePassing, boolean requireDom) throws IOException {
        List<ITestAction> actions = new ArrayList<>();

        findMatchingAction(sourceAction, previousSessions, requirePassing, requireDom, action -> {
            actions.add(action);

            // Returning true keeps walking every session.
            return true; // fetch next action
        });

        return actions;
    }

    /**
     * Walks the sessions in order and chains the matching. Each session is compared against the
     * last matched action list, so a source action is followed as it drifts across runs. The
     * predicate is called for each accepted match and stops the walk by returning false.
     */
    private static void findMatchingAction(ITestAction sourceAction, List<ISession> previousSessions,
            boolean requirePassing, boolean requireDom, Predicate<ITestAction> test) throws IOException {
        // setup current (left) test invocation
        ITestInvocation testInvocation = sourceAction.getParent();
        ITestClassInvocation testClassInvocation = testInvocation.getParent();
        List<ITestAction> checkpointActions = null;
        ITestAction checkpointAction = null;
        ITestAction lastMatchingAction = null;
        IComparison<ITestAction, List<ITestAction>> comparisonForLastMatchingAction = null;
        int totalCompared = 0;
        int totalMatched = 0;
        int totalSkipped = 0;
        try {
            for (ISession session : previousSessions) {
                // setup next (right) test invocation
                ITestInvocation nextTestInvocation = findTestInvocation(session, testClassInvocation,
                        testInvocation.getTestName());
                if (nextTestInvocation != null) {
                    IComparison<ITestAction, List<ITestAction>> comparison = null;
                    final List<ITestAction> nextActions = nextTestInvocation.getActions();
                    try {
                        if (comparisonForLastMatchingAction == null) {
                            // initialize comparison
                            final List<ITestAction> originalActions = testInvocation.getActions();
                            // Uses the instance from the parent's list with the same id, because
                            // the comparison looks up objects from its own left list. If none is
                            // found, the source action itself is used.
                            lastMatchingAction = originalActions.stream()
                                    .filter((action) -> action.getId() == sourceAction.getId())
                                    .findAny()
                                    .orElse(sourceAction);
                            checkpointActions = originalActions;
                            checkpointAction = lastMatchingAction;
                            comparison = IComparisonStrategy.actionStrategy()
                                    .match(originalActions, nextActions,
                                            USystemProperties.ANALYZER_ACTION_MATCH_TIMEOUT.getValue().longValue());
                        } else {
                            boolean followLastMatch = true;

                            // A checkpoint is the last match the caller accepted. When later
                            // matches were rejected, for example as failing, the checkpoint is
                            // re-matched directly against this session first.
                            if (!isSameAction(checkpointAction, lastMatchingAction)) {
                                comparison = IComparisonStrategy.actionStrategy()
                                        .match(checkpointActions, nextActions,
                                                USystemProperties.ANALYZER_ACTION_MATCH_TIMEOUT.getValue().longValue());

                                // search for source action in checkpoint list
                                final IMatch<ITestAction> match = comparison.getMatch(checkpointAction);
                                // If the checkpoint matches to the source action, matching
                                // restarts from the checkpoint instead of following the chain of
                                // rejected matches.
                                if (match != null && isSameAction(sourceAction, match.getRight())) {
                                    // reuse checkpoint action
                                    followLastMatch = false;
                                    lastMatchingAction = checkpointAction;
                                }
                            }

                            // follow last matching action
                            if (followLastMatch) {
                                comparison = comparisonForLastMatchingAction.rightCompare(nextActions,
                                        USystemProperties.ANALYZER_ACTION_MATCH_TIMEOUT.getValue().longValue());
                            }
                        }
                    } catch (final InterruptedException | TimeoutException e) {
                        // A comparison that times out or is interrupted skips only this session;
                        // the walk goes on.
                        Logger.getLogger().debug("no action found in {} ms",
                                USystemProperties.ANALYZER_ACTION_MATCH_TIMEOUT.getValue(), e);
                        totalSkipped++;

                        continue;
                    }

                    // find the match for the current action
                    Logger.getLogger().trace("Action comparison: {}", comparison);
                    IMatch<ITestAction> match = comparison.getMatch(lastMatchingAction);
                    totalCompared++;
                    if (match != null) {
                        ITestAction nextMatch = match.getRight();
                        // A match without DOM data is ignored when DOM is required and does not
                        // advance the chain.
                        if (nextMatch != null && (!requireDom || nextMatch.hasDom())) {
                            // found a match, continue
                            totalMatched++;
                            lastMatchingAction = nextMatch;
                            comparisonForLastMatchingAction = comparison;

                            final MetaData lastMatchingActionMetaData = nextMatch.getMetaData();
                            Boolean passed = lastMatchingActionMetaData.getPassed();
                            // Failing matches still advance the chain but are not reported, and
                            // they do not become the checkpoint. A null passed state counts as
                            // passing.
                            if (requirePassing && passed != null && !passed) {
                                continue;
                            }

                            if (!test.test(nextMatch)) {
                                return;
                            }

                            checkpointActions = nextActions;
                            checkpointAction = nextMatch;
                        }
                    }
                } else {
                    Logger.getLogger().debug("test \"{}\" not found in session: {}", testInvocation.getTestName(),
                            session.getSessionId());
                    totalSkipped++;
                }
            }
        } finally {
            // Runs even on an I/O error or an early return, so the counts are always logged.
            Logger.getLogger().debug("test action history: compared {}, matched {}, skipped {}", totalCompared,
                    totalMatched, totalSkipped);
        }
    }

    private static ITestInvocation findTestInvocation(ISession session, ITestClassInvocation testClassInvocation,
            String tesInvocationName) throws IOException {
        ITestClassInvocation testClassInvocations = session
                .getTestClassInvocation(testClassInvocation.getSessionTestInfo());
        return testClassInvocations != null ? testClassInvocations.getTestInvocation(tesInvocationName) : null;
    }

    private static boolean isSameAction(final ITestAction source, final ITestAction match) throws IOException {
        // Compares the metadata through a two-flag equals overload; a null match is never the same
        // action.
        return match != null && source.getMetaData().equals(match.getMetaData(), true, true);
    }

}
