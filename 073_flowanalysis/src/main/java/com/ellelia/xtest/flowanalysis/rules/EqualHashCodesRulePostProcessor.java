/*
 * Builds the final violation list of a rule from the boolean-keyed lists of
 * EqualHashCodesRuleEnforcerData; sRuleId is not read. A key whose list is null is skipped. For
 * example, if false holds violations A and B and true holds one violation that matches B, only A
 * is returned.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the violations stored under <code>false</code>, dropping each one that was also
 * stored under <code>true</code> with the same locations, cause element and point element.
 */
public class EqualHashCodesRulePostProcessor implements IRulePostProcessor {

   private static final long serialVersionUID = 6184433881053595411L;

   @Override
   public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {
      List<FAViolation> filteredViolations = new ArrayList<>();
      EqualHashCodesRuleEnforcerData data = (EqualHashCodesRuleEnforcerData)ruleData;
      if (data.getViolations().get(false) != null) {
         filteredViolations.addAll(data.getViolations().get(false));
      }

      if (data.getViolations().get(true) != null) {
         for (FAViolation violation : data.getViolations().get(true)) {
            // Each true-keyed violation removes every matching false-keyed entry, so duplicates
            // under false are all dropped; this costs one pass over the result per true-keyed
            // violation.
            filteredViolations.removeIf(viol -> isItSameViolationReportedByBothEnforcers(viol, violation));
         }
      }
      return filteredViolations;
   }

   private boolean isItSameViolationReportedByBothEnforcers(
      FAViolation checkedViolation,
      FAViolation newViolation) {

      return checkedViolation.areLocationsEqual(newViolation) &&
         checkedViolation.getCauseElement().equals(newViolation.getCauseElement()) &&
         checkedViolation.getPointElement().equals(newViolation.getPointElement());
   }
}
