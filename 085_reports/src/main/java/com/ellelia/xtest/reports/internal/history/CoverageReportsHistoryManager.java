/*
 * Builds the single "cvg" graph, whose categories depend on how many coverage types are given.
 * With exactly one type, it plots that type's total, covered and percentage values, with a second
 * Y axis titled with the percentage label. With any other count, including zero, it plots one
 * percentage series per type. The category ids use the prefixes that CoverageHistoryData.fill
 * writes.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.ICoverageTypeDescription;

import java.util.ArrayList;
import java.util.List;

public class CoverageReportsHistoryManager extends AbstractReportsHistoryManager {

  /**
   * Colours are reused in a cycle when there are more types than entries.
   */
  private final static String[] _COLORS = { "red", "green", "blue", "yellow", "gray", "orange" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

  public CoverageReportsHistoryManager(IReportsHistoryDataProvider dataProvider,
      ICoverageSessionManager cvgManager, String[] asCvgTypes) {
    super(dataProvider, new ReportsHistoryGraph[] { createGraph(dataProvider, cvgManager, asCvgTypes) });
  }

  private static ReportsHistoryGraph createGraph(IReportsHistoryDataProvider dataProvider,
      ICoverageSessionManager cvgManager, String[] asCvgTypes) {

    String[] asCategories = null;
    String[] asCategoriesNames = null;
    String[] asCategoriesColors = null;
    String sXTitle = Messages.GRAPH_DATE_LABEL;
    String sYTitle = null;
    String sYTitle2 = null;
    int secondAxisSeriesAmount = 0;

    // An empty type array also takes this branch and yields a graph with no categories.
    if (asCvgTypes.length != 1) {
      
      asCategories = new String[asCvgTypes.length];
      asCategoriesNames = new String[asCvgTypes.length];
      asCategoriesColors = new String[asCvgTypes.length];
      
      for (int i = 0; i < asCvgTypes.length; ++i) {
        asCategories[i] = "val_" + asCvgTypes[i]; //$NON-NLS-1$
        asCategoriesNames[i] = getCategoryName(asCvgTypes[i], cvgManager);
        // Example: the seventh type has i = 6, and 6 % 6 = 0 picks "red" again.
        asCategoriesColors[i] = _COLORS[i % _COLORS.length];
      }
      sYTitle = Messages.CVG_GRAPH_PERCENTAGE_LABEL;
    } else {
      String sCvgTypeId = asCvgTypes[0];
      
      asCategories = new String[] { "tot_" + sCvgTypeId, "num_" + sCvgTypeId, "val_" + sCvgTypeId }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      asCategoriesNames = new String[] { Messages.CVG_GRAPH_TOTAL_LINES_LABEL,
          Messages.CVG_GRAPH_COVERED_LINES_LABEL, Messages.CVG_GRAPH_PERCENTAGE_LABEL, };
      asCategoriesColors = new String[] { "red", "green", "blue" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      sYTitle = Messages.COVERAGE_GRAPH_LINES_LABEL;
      // The second axis title is the last category's name, the percentage label.
      sYTitle2 = asCategoriesNames[asCategoriesNames.length - 1];
      secondAxisSeriesAmount = 1;

    }

    List<HistoryCategoryData> historyCategories = new ArrayList<HistoryCategoryData>();
    // Each category gets its array index as the last constructor argument.
    for (int i = 0; i < asCategories.length; ++i) {
      historyCategories.add(new HistoryCategoryData(asCategories[i], asCategoriesNames[i],
          asCategoriesColors[i], i));
    }

    ReportsHistoryGraph coverageGraph = new ReportsHistoryGraph("cvg", sXTitle, sYTitle, sYTitle2, //$NON-NLS-1$
        secondAxisSeriesAmount, historyCategories
            .toArray(new HistoryCategoryData[historyCategories.size()]), dataProvider.getDataComputer());

    return coverageGraph;
  }
  
  /**
   * With no manager, the raw type id is used as the name. An unknown type logs an error and gets
   * an empty name.
   */
  protected static String getCategoryName(String sCvgType, ICoverageSessionManager cvgManager) {
    if (cvgManager == null) {
      Logger.getLogger().error("Null coverage manager. Use coverage type as history category name."); //$NON-NLS-1$
      return sCvgType;
    }

    ICoverageTypeDescription desc = cvgManager.getCoverageTypeDescription(sCvgType);
    if (desc == null) {
      Logger.getLogger().error("Coverage type not found: " + sCvgType); //$NON-NLS-1$
      return ""; //$NON-NLS-1$
    }
    
    return desc.getShortDisplayName();
  }
}
