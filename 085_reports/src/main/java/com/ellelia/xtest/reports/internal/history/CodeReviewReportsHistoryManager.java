/*
 * Turns a snapshot of code review tasks into one graph with id "cr". Each session, it counts
 * active tasks: OWNER and REVIEWER tasks become pending issues or pending reviews depending on
 * isIssue, and QAMANAGER tasks become monitored. It adds summary totals for the two pending
 * categories and per-author values for all three.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.results.info.CodeReviewScannerInfosContainer;
import com.ellelia.xtest.results.info.ICodeReviewScannerInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CodeReviewReportsHistoryManager extends AbstractReportsHistoryManager {

  /**
   * These ids must match the CATEGORY_ constants below, since that is how appendSession's values
   * reach the graph series.
   */
  private final static HistoryCategoryData[] CR_GRAPH_CATEGORIES = {
  new HistoryCategoryData("pending_issues", Messages.CodeReviewReportsHistoryManager_PendingIssuesCategory, //$NON-NLS-1$
      "red", 0, 0), //$NON-NLS-1$
      new HistoryCategoryData("pending_reviews", Messages.CodeReviewReportsHistoryManager_PendingReviewsCategory, //$NON-NLS-1$
          "orange", 1, 1), //$NON-NLS-1$
      new HistoryCategoryData("monitored", Messages.CodeReviewReportsHistoryManager_MonitoredTasksCategory, //$NON-NLS-1$
          "blue", -1, 2) //$NON-NLS-1$
      };

  private final static String CATEGORY_PENDING_REVIEWS = "pending_reviews"; //$NON-NLS-1$

  private final static String CATEGORY_PENDING_ISSUES = "pending_issues"; //$NON-NLS-1$

  private final static String CATEGORY_MONITORED = "monitored"; //$NON-NLS-1$

  public CodeReviewReportsHistoryManager(IReportsHistoryDataProvider dataProvider) {
    super(dataProvider, new ReportsHistoryGraph[] { createGraph(dataProvider) });
  }

  public void appendSession(CodeReviewScannerInfosContainer scannerInfosContainer) {
    int totalPendingReviews = 0;
    int totalPendingIssues = 0;
    // Collects the owner of every active task, whatever its role, so an owner holding only other
    // roles still gets three zero values.
    final Set<String> allAuthors = new HashSet<String>();
    final Map<String, Integer> pendingReviews = new HashMap<String, Integer>();
    final Map<String, Integer> pendingIssues = new HashMap<String, Integer>();
    final Map<String, Integer> monitored = new HashMap<String, Integer>();

    final Collection<ICodeReviewScannerInfo> reviews = scannerInfosContainer.reviews;
    for (final ICodeReviewScannerInfo reviewInfo : reviews) {
      for (final ICodeReviewScannerInfo.ITaskInfo taskInfo : reviewInfo.getTaskInfos()) {
        // Inactive tasks are skipped entirely and do not make their owner appear.
        if (taskInfo.isActive()) {
          final String sRole = taskInfo.getRole();
          final String sOwner = taskInfo.getOwner();
          allAuthors.add(sOwner);
          if ("OWNER".equals(sRole) //$NON-NLS-1$
              || "REVIEWER".equals(sRole)) { //$NON-NLS-1$
            if (taskInfo.isIssue()) {
              increment(sOwner, pendingIssues);
              totalPendingIssues++;
            } else {
              increment(sOwner, pendingReviews);
              totalPendingReviews++;
            }
          } else if ("QAMANAGER".equals(sRole)) { //$NON-NLS-1$
            increment(sOwner, monitored);
          }
        }
      }
    }

    // Only the two pending categories get a summary total. Monitored tasks are recorded per author
    // only.
    addInfo(CATEGORY_PENDING_REVIEWS, String.valueOf(totalPendingReviews));
    addInfo(CATEGORY_PENDING_ISSUES, String.valueOf(totalPendingIssues));

    // Example: an author with one active REVIEWER non-issue task and one QAMANAGER task gets
    // pending_reviews "1", pending_issues "0" and monitored "1".
    for (final String sName : allAuthors) {
      addAuthorInfo(sName, CATEGORY_PENDING_REVIEWS, String.valueOf(getValue(sName, pendingReviews)));
      addAuthorInfo(sName, CATEGORY_PENDING_ISSUES, String.valueOf(getValue(sName, pendingIssues)));
      addAuthorInfo(sName, CATEGORY_MONITORED, String.valueOf(getValue(sName, monitored)));
    }
  }

  /**
   * An author absent from a map reads as 0.
   */
  private static int getValue(String sKey, Map<String, Integer> storage) {
    Integer result = storage.get(sKey);
    if (result == null) {
      result = 0;
    }
    return result.intValue();
  }

  /**
   * The first occurrence stores 1, and later ones add one to the stored count.
   */
  private static void increment(String sKey, Map<String, Integer> storage) {
    Integer count = storage.get(sKey);
    if (count == null) {
      count = 0;
    }
    storage.put(sKey, count + 1);
  }

  /**
   * Builds the single graph from the fixed categories and the provider's data computer, with
   * separate titles for the summary and author views.
   */
  private static ReportsHistoryGraph createGraph(IReportsHistoryDataProvider dataProvider) {

    ReportsHistoryGraph checkedLinesGraph = new ReportsHistoryGraph("cr", CR_GRAPH_CATEGORIES, //$NON-NLS-1$
        dataProvider.getDataComputer(), Messages.GRAPH_DATE_LABEL,
        Messages.CodeReviewReportsHistoryManager_YTitle1, Messages.CodeReviewReportsHistoryManager_YTitle2, 1,
        Messages.GRAPH_DATE_LABEL, Messages.CodeReviewReportsHistoryManager_YTitle1Authors,
        Messages.CodeReviewReportsHistoryManager_YTitle2Authors, 2);
    return checkedLinesGraph;
  }

}
