package com.ellelia.xtest.results.goals;

/**
 * Tag and attribute names used in the goals XML and for the tree provider extension points.
 */
public interface IGoalConsts {

   /**
    * Identifiers of Goal structure
    */

   /** Container tag*/
   String GOALS_TAG = "Goals"; //$NON-NLS-1$

   /**
    * Attributes on the Goals container element.
    */
   String USE_GLOBAL_GOALS_ATTR = "useGlobal"; //$NON-NLS-1$
   String ACTIVE_GOAL_IDS_ATTR = "active"; //$NON-NLS-1$

   /** Single Goal tag*/
   String GOAL_TAG = "Goal"; //$NON-NLS-1$

   /** Attribute names*/
   String GOAL_ID_ATTR = "id"; //$NON-NLS-1$
   String GOAL_NAME_ATTR = "name"; //$NON-NLS-1$
   // special case for deadline
   String USE_DEADLINE_ATTR = "useDl"; //$NON-NLS-1$
   String DEADLINE_DATE_ATTR = "dl"; //$NON-NLS-1$
   // special case for max tasks to recommend
   String USE_MAX_TASKS_TO_RECOMMEND_ATTR = "useMax"; //$NON-NLS-1$
   String MAX_TASKS_TO_RECOMMEND_VALUE_ATTR = "max"; //$NON-NLS-1$
   String ACCEPTABLE_PROJECTS_ATTR = "projs"; //$NON-NLS-1$
   String ACCEPTABLE_PACKAGES_ATTR = "pkgs"; //$NON-NLS-1$
   String SEVERITY_LEVELS_ATTR = "sever"; //$NON-NLS-1$
   String ENABLE_STATIC_ATTR = "static"; //$NON-NLS-1$
   String ACCEPTABLE_RULES_ATTR = "rules"; //$NON-NLS-1$
   String ACCEPTABLE_EXEC_CATEGORIES_ATTR = "execCat"; //$NON-NLS-1$

   String EXTENSION_POINT_RULE_TREE_PROVIDERS = "ruleTreeProvider"; //$NON-NLS-1$

   String RULE_TREE_PROVIDER_ID_ELEMENT_NAME = "providerId"; //$NON-NLS-1$

   String EXTENSION_POINT_PACKAGES_TREE_PROVIDERS = "packagesTreeProvider"; //$NON-NLS-1$

   /**
    * Same value as the rule tree provider id element name.
    */
   String PACKAGES_TREE_PROVIDER_ID_ELEMENT_NAME = "providerId"; //$NON-NLS-1$
}
