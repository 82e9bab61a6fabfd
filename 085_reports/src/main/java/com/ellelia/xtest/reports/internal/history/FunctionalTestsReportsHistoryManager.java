package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.results.api.IExecutionCategoryGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A reports history manager for Functional Tests.
 */
public final class FunctionalTestsReportsHistoryManager extends AbstractReportsHistoryManager {

   /**
    * Categories of functional test problems, keyed by category identifier.
    */
   public static final Map<String, HistoryCategoryData> _FUNCTIONAL_TASKS_CATEGORIES_MAP = new HashMap<>();
   static {
      // The single category uses the same string as both identifier and name, so lookups by either
      // key resolve to this entry.
      final String category = "func_problems";
      // Both numeric values start at zero for this category.
      final HistoryCategoryData catData = new HistoryCategoryData(category, category, "red", 0, 0);
      _FUNCTIONAL_TASKS_CATEGORIES_MAP.put(category, catData);
   }

   /**
    * Constructor.
    * 
    * @param graphDataProvider - reports history graph data provider
    * @param enabledRootCategories - list of enabled advanced settings categories
    */
   public FunctionalTestsReportsHistoryManager( 
         IReportsHistoryDataProvider graphDataProvider, 
         List<IExecutionCategoryGroup> enabledRootCategories) 
   {
      // Two graphs are built, execution tasks limited to the functional category map and test
      // cases; passing null in place of the third argument.
      super(graphDataProvider, new ReportsHistoryGraph[]{
            ExecutionReportsHistoryManager.createExecutionTasksGraph(
                  graphDataProvider,
                  _FUNCTIONAL_TASKS_CATEGORIES_MAP,
                  null,
                  enabledRootCategories ),
            ExecutionReportsHistoryManager.createTestCasesGraph(graphDataProvider)
      });
   }
   
}
