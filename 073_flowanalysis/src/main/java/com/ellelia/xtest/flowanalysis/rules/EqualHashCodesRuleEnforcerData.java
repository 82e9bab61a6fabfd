/*
 * Collects the violations for one EqualHashCodes rule run in two lists keyed by a boolean, and
 * keeps the post processor passed to the constructor. The post processor casts the data back to
 * this type and reads the lists through getViolations. processData appends a batch from one
 * source, and merge(other) folds another instance's lists into these.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.checker.FAViolation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class EqualHashCodesRuleEnforcerData extends RuleEnforcerData<Map<Boolean, List<FAViolation>>> {

   private static final long serialVersionUID = -3660408057847873019L;

   /**
    * Both keys start with empty lists, so the private merge can call get and addAll without a null
    * check for either key.
    */
   private final Map<Boolean, List<FAViolation>> _violations = new HashMap<Boolean, List<FAViolation>>() {{
         put(true, new ArrayList<>());
         put(false, new ArrayList<>());
      }};

   public EqualHashCodesRuleEnforcerData(IRulePostProcessor rulePostProcessor) {
      super(rulePostProcessor);
   }

   /**
    * Synchronized so that concurrent processData calls append to the shared lists one at a time.
    */
   private synchronized void merge(Map<Boolean, List<FAViolation>> data) {
      for (Entry<Boolean, List<FAViolation>> entry : data.entrySet()) {
         _violations.get(entry.getKey()).addAll(entry.getValue());
      }
   }

   @Override
   public void processData(Map<Boolean, List<FAViolation>> data) {
      merge(data);
   }

   @Override
   public void merge(RuleEnforcerData<Map<Boolean, List<FAViolation>>> other) {
      // The other instance must be this same class; any other RuleEnforcerData type makes the cast
      // throw ClassCastException.
      EqualHashCodesRuleEnforcerData otherData = (EqualHashCodesRuleEnforcerData)other;

      for (Entry<Boolean, List<FAViolation>> entry : otherData.getViolations().entrySet()) {
         if (_violations.containsKey(entry.getKey())) {
            _violations.get(entry.getKey()).addAll(entry.getValue());
         } else {
            _violations.put(entry.getKey(), entry.getValue());
         }
      }
   }

   public Map<Boolean, List<FAViolation>> getViolations() {
      return _violations;
   }
}
