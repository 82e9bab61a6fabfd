/*
 * Base for rules that hand the parent Rule a two-entry map: "Tracked variables" maps to the
 * tracked region id and "Important values" maps to the important values id.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

public abstract class ImportantValuesRule extends Rule {

  protected ImportantValuesRule(String sAnalyzerId, IRuleDescription ruleDescription,
                                String sTrackedRegionId, String sImportantValuesId) {
    super (sAnalyzerId, ruleDescription, createTrackedVariablesMessages( sTrackedRegionId, sImportantValuesId ) );
  }

  private static LinkedHashMap<String, String> createTrackedVariablesMessages(String sTrackedRegionId,
                                                                              String         sImportantValuesId) {
    // LinkedHashMap keeps insertion order, so "Tracked variables" always comes before "Important
    // values" when the map is iterated.
    LinkedHashMap <String, String> trackedVariablesMessages = new LinkedHashMap<String, String>();
    trackedVariablesMessages.put("Tracked variables", sTrackedRegionId );
    trackedVariablesMessages.put("Important values", sImportantValuesId );
    return trackedVariablesMessages;
  }

}
