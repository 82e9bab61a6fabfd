/*
 * Builds the goal set for one service context from its preference properties and hands it out as a
 * goal array, a list of ids and a goal marker. Keys of the form goal<N>.<field> are grouped by
 * their goal<N> prefix, and each prefix becomes a Goal with a combined filter (severities,
 * projects, rules, namespaces) plus deadline and recommendation limits. Loading happens once,
 * lazily, inside the synchronized initialize, which every public getter calls first, so all three
 * results come from the same load. When no goal is configured, only the marker receives a built-in
 * default goal.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.ISeverityConsts;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.results.api.IGoalsInfo;
import com.ellelia.xtest.results.goals.Goal;
import com.ellelia.xtest.results.goals.IGoalMarker;
import com.ellelia.xtest.results.goals.IGoalsProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class GoalsProvider implements IGoalsProvider {
  //deadline date format (yyyy/MM/dd)
  private static final SimpleDateFormat DEADLINE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");

  private static final String _DEFAULT_GOAL_NAME = "DEFAULT_GOAL";
  /**
   * Recommendation limit given to the default goal, which is used only when no goal is configured.
   */
  private static final int _DEFAULT_MAX_TO_RECOMMEND = 50;

  private final IParasoftServiceContext _context;

  /**
   * Stays null until initialize has run, and a non-null value marks the load as done, which is why
   * initialize assigns _aGoals before it.
   */
  private IGoalMarker _goalMarker = null;
  private IGoalsInfo.IGoal[] _aGoals = null;

  public GoalsProvider(IParasoftServiceContext context) {
    _context = context;
  }

  @Override
  public IGoalMarker getGoalMarker() {
    initialize();
    return _goalMarker;
  }

  @Override
  public IGoalsInfo.IGoal[] getAllGoals() {
    initialize();
    return _aGoals;
  }

  @Override
  public String[] getActiveGoalIds() {
    initialize();
    // Returns one id per configured goal; with no goals configured this is empty even though the
    // marker holds the default goal.
    String[] aIds = new String[_aGoals.length];
    for (int i = 0; i < _aGoals.length; i++) {
      aIds[i] = _aGoals[i].getIdentifier();
    }
    return aIds;
  }

  private synchronized void initialize() {
    if (_goalMarker == null) {
      List<Goal> goals = loadGoals(_context);
      Goal[] aGoals = goals.toArray(new Goal[goals.size()]);

      // the goal list keeps only configured goals; the marker falls back to a default goal
      _aGoals = new IGoalsInfo.IGoal[aGoals.length];
      System.arraycopy(aGoals, 0, _aGoals, 0, aGoals.length);
      if (aGoals.length == 0) {
        Goal defaultGoal = createDefaultGoal();
        aGoals = new Goal[] {defaultGoal};
      }

      // Every goal handed to the marker starts out active.
      boolean[] abActive = new boolean[aGoals.length];
      Arrays.fill(abActive, true);

      _goalMarker = new GlobalGoalMarker(aGoals, abActive, true);
    }
  }

  // --- advanced utilities -----------------------------------

  private static List<Goal> loadGoals(IParasoftServiceContext context) {
    List<Goal> result = new ArrayList<>();
    // The prefixes come from a HashSet, so the order of the resulting goals does not follow their
    // numbers.
    Set<String> goalPrefixes = getGoalPrefixes(context);
    for (String sPrefix : goalPrefixes) {
      Goal goal = createGoal(context, sPrefix);
      if (goal != null) {
        result.add(goal);
      }
    }
    return result;
  }

  private static Set<String> getGoalPrefixes(IParasoftServiceContext context) {
    Set<String> result = new HashSet<>();
    Properties properties = context.getPreferences();
    for (Object key : properties.keySet()) {
      String sKey = (String) key;
      //find goal prefix
      if (!sKey.startsWith("goal")) {
        continue;
      }
      // For "goal3.name" the first dot after "goal" is at index 5, the number text is "3" and the
      // prefix is "goal3"; a key with no dot after "goal" is skipped.
      int index = sKey.indexOf('.', "goal".length());
      if (index < 0) {
        continue;
      }
      String sGoalNumber = sKey.substring("goal".length(), index);
      // Text that does not parse to a non-negative number, such as the "X" in "goalX.name", is
      // rejected through the -1 default.
      int goalNumber = UInteger.parseInt(sGoalNumber, -1);
      if (goalNumber < 0) {
        continue;
      }
      //it's a key for goal property, get the prefix
      String sKeyBase = sKey.substring(0, index);
      // The set collapses the many field keys of one goal into a single prefix, while "goal03" and
      // "goal3" stay two separate goals.
      result.add(sKeyBase);
    }
    return result;
  }

  private static Goal createGoal(IParasoftServiceContext context, String sGoalPrefix) {
    //first find the name of the goal
    String sGoalName = getProperty(context, sGoalPrefix, "name");
    // A goal without a name is dropped entirely, so none of its other fields are read.
    if (sGoalName == null || UString.isEmpty(sGoalName)) {
      Logger.getLogger().warn("Missing goal name!");
      return null;
    }
    Goal result = new Goal(sGoalName, sGoalName);

    // Each configured criterion adds one sub-filter; a goal with no criteria set gets a GoalFilter
    // with no sub-filters.
    GoalFilter goalFilter = new GoalFilter();
    //severity filter
    SeverityFilter severityFilter = getSeverityFilter(context, sGoalPrefix);
    if (severityFilter != null) {
      goalFilter.addFilter(severityFilter);
    }

    //project names filter
    String sProjectPatterns = getProperty(context, sGoalPrefix, "projects");
    if (sProjectPatterns != null && sProjectPatterns.trim().length() > 0) {
      ProjectNameFilter projNameFilter = new ProjectNameFilter(sProjectPatterns.trim());
      goalFilter.addFilter(projNameFilter);
    }

    //coding rules filter
    String sRulePatterns = getProperty(context, sGoalPrefix, "rules");
    if (sRulePatterns != null && sRulePatterns.trim().length() > 0) {
      CodingStandardsViolationsFilter csFilter =
        new CodingStandardsViolationsFilter(true, sRulePatterns);
      goalFilter.addFilter(csFilter);
    }

    //namespaces filter
    String sNamespacesPattern = getProperty(context, sGoalPrefix, "namespaces");
    if (sNamespacesPattern != null && sNamespacesPattern.trim().length() > 0) {
      NamespaceFilter namespaceFilter = new NamespaceFilter(sNamespacesPattern);
      goalFilter.addFilter(namespaceFilter);
    }

    //deadline
    String sDeadline = getProperty(context, sGoalPrefix, "deadline");
    Date deadlineDate = null;
    if (sDeadline != null && sDeadline.trim().length() > 0) {
      try {
        // A deadline that does not follow yyyy/MM/dd is only logged; the goal then has no date and
        // SingleGoalData gets mode 1.
        deadlineDate = DEADLINE_DATE_FORMAT.parse(sDeadline);
      }
      catch (ParseException pe) {
        Logger.getLogger().info("Failed to parse goal's deadline: " + sDeadline);
      }
    }
    boolean bUseDate = (deadlineDate != null);
    //max  to recommend
    String sMax = getProperty(context, sGoalPrefix, "max.to.recommend");
    // With max.to.recommend set to 25 the goal is capped at 25; a value that parses to zero or
    // less, or falls back to the 0 default, leaves bIsMax false.
    int maxTasks = UInteger.parseInt(sMax, 0);
    boolean bIsMax = (maxTasks > 0);

    SingleGoalData goalData = new SingleGoalData(sGoalName, bUseDate, deadlineDate, bIsMax, maxTasks);
    result.setFilter(goalFilter);

    result.setGoalData(goalData);
    return result;
  }


  private static SeverityFilter getSeverityFilter(IParasoftServiceContext context, String sGoalPrefix) {
    String sSeverities = getProperty(context, sGoalPrefix, "severities");
    // A blank value returns null, so no severity filter is added for this goal.
    if (UString.isEmptyTrimmed(sSeverities)) {
      return null;
    }
    Set<Integer> severities = new HashSet<>();
    // For "1,3" the tokens are "1" and "3"; the empty token in "1,,3" is not returned by the
    // tokenizer, and blank tokens are skipped below.
    StringTokenizer tokenizer = new StringTokenizer(sSeverities, ",");
    while (tokenizer.hasMoreTokens()) {
      String sSeverity = tokenizer.nextToken();
      if (UString.isEmptyTrimmed(sSeverity)) {
        continue;
      }
      int severity = -1;
      int parsedSeverity = UInteger.parseInt(sSeverity, -1);
      // A token counts only if it equals a value in ISeverityConsts.SEVERITY_LIST; a single bad
      // token logs and returns null, so the goal gets no severity filter at all.
      for (int validSeverity : ISeverityConsts.SEVERITY_LIST) {
        if (parsedSeverity == validSeverity) {
          severity = parsedSeverity;
        }
      }
      if (severity == -1) {
        Logger.getLogger().info("Invalid severity value for goal: " + sSeverity);
        return null;
      }
      severities.add(severity);
    }
    // The set is empty when no token survived, for example for ",,", which gives the tokenizer
    // nothing to return.
    if (severities.size() == 0) {
      Logger.getLogger().info("Failed to parse goal's severities value from: " + sSeverities);
      return null;
    }
    // The set removes duplicates, so "2,2" yields a one-element array.
    int[] aSeverities = new int[severities.size()];
    int index = 0;
    for (Integer severity : severities) {
      aSeverities[index] = severity.intValue();
      ++index;
    }
    return new SeverityFilter(aSeverities);
  }

  private static Goal createDefaultGoal() {
    // The default goal has no filter set, no deadline, and a fixed limit of 50 recommendations.
    Goal defaultGoal = new Goal(_DEFAULT_GOAL_NAME, _DEFAULT_GOAL_NAME);
    SingleGoalData goalData = new SingleGoalData(_DEFAULT_GOAL_NAME, false, null, true, _DEFAULT_MAX_TO_RECOMMEND);
    defaultGoal.setGoalData(goalData);
    return defaultGoal;
  }

  private static String getProperty(IParasoftServiceContext context, String sPrefix, String sKey) {
    // For prefix "goal3" and key "name" this reads the property "goal3.name" through
    // VariablesResolverUtil.
    String sFullKey = sPrefix + '.' + sKey;
    return VariablesResolverUtil.getResolvedProperty(sFullKey, context);
  }
}
