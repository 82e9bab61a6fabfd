/*
 * Models one alternative precondition: a set of condition texts, the variable names they use, and
 * a flag saying whether the data is complete. `equals` and `hashCode` treat both sets as
 * unordered, so two preconditions listing the same items in any order are equal and hash alike.
 * That lets the `HashSet` in the owning result drop duplicates.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Precondition {
  private boolean _bCompletedData;
  private Set<String> _usedVariables = new HashSet<>();
  private Set<String> _conditionList = new HashSet<>();

  public Precondition(boolean bCompletedData) {
    _bCompletedData = bCompletedData;
  }

  /**
   * The given sets are kept as passed, so later `addUsedVariable` or `addCondition` calls change
   * the caller's sets too.
   */
  public Precondition(Set<String> usedVariables,
                      Set<String> conditionList,
                      boolean bCompletedData) {
    _bCompletedData = bCompletedData;
    _usedVariables = usedVariables;
    _conditionList = conditionList;
  }

  public boolean isCompleted() {
    return _bCompletedData;
  }

  public void addUsedVariable(String sVarName) {
    _usedVariables.add(sVarName);
  }

  public void addCondition(String sCondition) {
    _conditionList.add(sCondition);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_bCompletedData, _usedVariables, _conditionList);
  }

  /**
   * Array order follows set iteration and is not fixed; an empty set gives an empty array.
   */
  public JSONObject dumpToJSONObject() {
    JSONObject result = new JSONObject();
    result.put("completedData", _bCompletedData);
    JSONArray variableUsedJSON = new JSONArray();
    for (String sUsedVariable : _usedVariables) {
      variableUsedJSON.put(sUsedVariable);
    }
    result.put("variablesUsed", variableUsedJSON);
    JSONArray conditionJSON = new JSONArray();
    for (String sCondition : _conditionList) {
      conditionJSON.put(sCondition);
    }
    result.put("conditions", conditionJSON);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Precondition)) {
      return false;
    }
    Precondition other = (Precondition)obj;
    if (_bCompletedData != other._bCompletedData) {
      return false;
    }

    // Equal sizes plus every element of this set being in the other prove the sets equal, so
    // checking containment in one direction suffices.
    if ((_usedVariables.size() != other._usedVariables.size())
        || (_conditionList.size() != other._conditionList.size())) {
      return false;
    }
    for (String usedVariable : _usedVariables) {
      if (!other._usedVariables.contains(usedVariable)) {
        return false;
      }
    }
    for (String condition : _conditionList) {
      if (!other._conditionList.contains(condition)) {
        return false;
      }
    }
    return true;
  }
}
