package com.ellelia.xtest.cpp.coverage.calculators.mcdc;

import com.ellelia.xtest.cpp.coverage.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Utility class for obtaining MCDC coverage information.
 * 
 *
 */
public class MCDCCalculator {

  /**
   * Gets #covered conditions for given decision.
   * 
   * @param decisionData collection of decision data
   * @return collection of covered condition indices
   */
  public static Collection<Integer> getCoveredConditions(Collection<MCDCDynamicData> decisionData){
    // Only the keys are returned, so each covered condition is listed once however many pairs
    // cover it.
    return getConditionCoveringPairs(decisionData, null).keySet();
  }

  /**
   * Returns a map of condition index : combination(s) of dynamic data crossing 
   * which gives that condition true in MCDC.
   * 
   * @param decisionData decision data to calculate MCDC coverage for
   * @param conditionId id of the condition to calculate for or null if all conditions
   *        should be tried
   * @return Map of condition index : combinations of MCDC data crossing which 
   *         gives that condition true
   */
  public static Map<Integer, List<MCDCDynamicData[]>> getConditionCoveringPairs(Collection<MCDCDynamicData> decisionData, Integer conditionId) {
    Map<Integer, List<MCDCDynamicData []>> result = new HashMap<Integer, List<MCDCDynamicData []>>();
    // Pairs are formed by array position, so the order of the collection decides which record is
    // first in a pair.
    MCDCDynamicData [] data = decisionData.toArray(new MCDCDynamicData[decisionData.size()]);
    
    List<MCDCDynamicData []> combs = getOutcomePairsWhichMayCover(data, conditionId);
    for(MCDCDynamicData [] comb : combs) {
      Integer coveredConditionId = getCoveredConditionId(comb[0], comb[1]);
      if( coveredConditionId != null ) {
        // When a condition id is given, a pair that shows another condition as covered is logged
        // as an error and not stored.
        if( conditionId == null || coveredConditionId.intValue() == conditionId.intValue() ) {
          List<MCDCDynamicData []> combinations = result.get(coveredConditionId);
          if( combinations == null ) {
            // The list is created on first use and put in the map in the same statement.
            result.put(coveredConditionId, combinations = new ArrayList<MCDCDynamicData[]>());
          }
          combinations.add(comb);
        } else {
          // While trying to fetch covered condition for current condition, another one was found
          Logger.getLogger().error("Mismatch in condition id while calculating covered MCDC conditions");
        }
      }
    }
    return result;
  }

  // Returns a list of possible crossings. Each crossing is a pair of MCDC data outcomes
  // whose decision values are different (if null != conditionId then the values of that
  // condition have to be known and differ as well)
  private static List<MCDCDynamicData []> getOutcomePairsWhichMayCover(MCDCDynamicData [] outcomes, Integer conditionId) {
    List<MCDCDynamicData [] > combinations = new ArrayList<MCDCDynamicData[]>();
    // Each unordered pair is tried exactly once, so n records give n*(n-1)/2 candidates, e.g. 4
    // give 6.
    for( int c1 = 0; c1 < (outcomes.length - 1); ++c1) {
      MCDCDynamicData dynamicData1  = outcomes[c1];
      for( int c2 = c1 + 1; c2 < outcomes.length; ++c2) {
        MCDCDynamicData dynamicData2 = outcomes[c2];

        // Records whose arrays differ in length cannot be compared position by position, so the
        // pair is skipped.
        if(dynamicData1.getConditionValues().length != dynamicData2.getConditionValues().length) {
          Logger.getLogger().warn("Coverage data corrupted - found MCDC dynamic data elements of same ID whose condition value arrays are of different length!");
          continue;
        }

        Boolean outcome1 = dynamicData1.getDecisionOutcome();
        Boolean outcome2 = dynamicData2.getDecisionOutcome();
        // A null outcome means the decision value is unknown, so no pair can use that record.
        if( outcome1 == null || outcome2 == null) {
          Logger.getLogger().warn("Encountered undefined (unknown - 'U') outcome of the decision.");
          continue;
        }
        
        // decision values have to differ
        if( !outcome1.equals(outcome2) ) {
          boolean acceptPair = true;
          if(conditionId != null) {
            // conditionId must be a valid index into the condition array, or an exception is
            // thrown.
            Boolean o1c = dynamicData1.getConditionValues()[conditionId];
            Boolean o2c = dynamicData2.getConditionValues()[conditionId];
            // Unknown or equal values for the asked condition cannot show it changed, so the pair
            // is dropped.
            if(o1c == null || o2c == null || o1c.equals(o2c)) {
              acceptPair = false;
            }
          } 

          if(acceptPair) {
            combinations.add(new MCDCDynamicData[] { dynamicData1, dynamicData2 });
          }
        }
      }
    } 

    return combinations;
  }
  
  // Calculates covered condition id. Returns null if there is not exactly one such condition.
  private static Integer getCoveredConditionId(MCDCDynamicData d1, MCDCDynamicData d2) {

    // Positions where either value is unknown become null and never count as changed.
    Boolean [] conditionValuesComparison = XOR3(d1.getConditionValues(), d2.getConditionValues());
    Integer coveredConditionId = null;
    for(int i = 0; i < conditionValuesComparison.length; ++i) {
      Boolean value = conditionValuesComparison[i];     
      if(value != null && value) {
        // A second changed condition means the pair shows no single independent condition, so null
        // is returned.
        if(coveredConditionId != null) {
          // There were found at least two covered conditions
          return null;
        } else {
          coveredConditionId = Integer.valueOf(i);
        }
      }
    }

    return coveredConditionId;
  }

  // Element-wise XOR; null where either value is unknown
  private static Boolean [] XOR3(Boolean [] firstValues, Boolean [] secondValues) {
    // The result is as long as the first array, and the caller must make sure the second is no
    // shorter.
    Boolean [] result = new Boolean[firstValues.length];
    for(int i = 0; i < firstValues.length; ++i) {
      Boolean first = firstValues[i];
      Boolean second = secondValues[i];
      if(first == null || second == null) {
        result[i] = null;
      } else {
        // The shared Boolean constants are used so no new Boolean objects are made.
        result[i] = (first.booleanValue() ^ second.booleanValue()) ? Boolean.TRUE : Boolean.FALSE;
      }
    }
    return result;
  }
}
