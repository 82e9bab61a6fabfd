/*
 * Holds one precondition path result: its conditions, the PreconditionPath of visited file lines
 * with status and exception type, a completion flag and the used variable names. When built from
 * live conditions, the flag and the names are derived from them. When built from JSON by create,
 * both are taken as stored. toJSONObject and create use the same keys, and both choose the
 * condition format from the global shouldUtaOutputConditionLocations setting. contains is the
 * coverage test PreconditionOutput uses to discard or replace paths.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.ICondition;
import com.ellelia.xtest.flowanalysis.precondition.StringCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreconditionOutputPath{
	
	private List<ICondition> _conditions;
	private PreconditionPath _preconditionPath;
	private boolean _bCompletedData;
	private Set<String> _variableUsed;

	
	public PreconditionOutputPath(List<ICondition> conditions, PreconditionPath preconditionPath, boolean bCompletedData, Set<String> variableUsed){
		_conditions = conditions;
		_preconditionPath = preconditionPath;
		_bCompletedData = bCompletedData;
		_variableUsed = variableUsed;
	}
	
	/**
	 * Completion is true only if every condition reports isCorrect, so an empty condition list
	 * counts as complete.
	 */
	public PreconditionOutputPath(List<ICondition> conditions, PreconditionPath preconditionPath){
		_conditions = conditions;
		_preconditionPath = preconditionPath;
		_bCompletedData = isConditionsCorrect(conditions);
		// Must run after _conditions is assigned, because the names come from
		// getSetOfVariableDescription, which reads it.
		_variableUsed = getUsedVariableNames();
	}
	
	public boolean isDataCompleted(){
		return _bCompletedData;
	}
	
	private Set<String> getUsedVariableNames(){
	  Set<String> variableUsed = new LinkedHashSet<>();
	  for (VariableDescription variableDescription : getSetOfVariableDescription()){
	    variableUsed.add(variableDescription.getName());
	  }
	  return variableUsed;
	}
	
	private boolean isConditionsCorrect(List<ICondition> conditions){
		for(ICondition condition: conditions){
			if (!condition.isCorrect()){
				return false;
			}
		}
		return true;
	}
	
	public PreconditionPath getPreconditionPath(){
	  return _preconditionPath;
	}
	
	/**
	 * Descriptions from all conditions are merged in first-seen order, and a description shared by
	 * several conditions appears once.
	 */
	public Set<VariableDescription> getSetOfVariableDescription(){
		Set<VariableDescription> result = new LinkedHashSet<>();
		for (ICondition condition: _conditions) {
			result.addAll(condition.getVariableDescriptions());
		}
		
		return result;
	}
	
	public JSONObject toJSONObject(){
	  JSONArray variableUesd = new JSONArray();
	  for(String sVariableUsedName : _variableUsed){
	    variableUesd.put(sVariableUsedName);
	  }
	  
	  JSONArray path = new JSONArray();
	  // Each file entry becomes an object with fileName and a lines array, in the map's iteration
	  // order.
	  for(Map.Entry<String, Set<Integer>> entry: _preconditionPath.getPath().entrySet()) {
	    JSONObject filePath = new JSONObject();
      JSONArray fileLines = new JSONArray();
      for(Integer line: entry.getValue()) {
        fileLines.put(line);
      }
      filePath.put("fileName", entry.getKey());
      filePath.put("lines", fileLines);
      path.put(filePath);
    }
	  
	  JSONArray conditions = new JSONArray();
	  // With locations on, each condition is an object holding its text, file and line; otherwise
	  // it is just the text string.
	  if (FAGlobalProperties.INSTANCE.shouldUtaOutputConditionLocations()){
	    for(ICondition condition: _conditions){
	      JSONObject jsonCondition = new JSONObject();
	      jsonCondition.put("condition", condition.getPresentation());
	      jsonCondition.put("fileName", condition.getLocationFileName());
	      jsonCondition.put("line", condition.getLocationLine());
	      conditions.put(jsonCondition);
	    }
	  }else{
      for(ICondition condition: _conditions){
        conditions.put(condition.getPresentation());
      }
	  }
	  
	  
	  JSONObject result = new JSONObject();
	  result.put("completedData", _bCompletedData);
	  result.put("variablesUsed", variableUesd);
    result.put("conditions", conditions);
    result.put("path", path);
    result.put("pathStatus", _preconditionPath.getPathStatus());
    // The key is written only for a non-null exception type, and create maps its absence back to
    // null.
    if (_preconditionPath.getExceptionType() != null){
      result.put("exceptionType", _preconditionPath.getExceptionType());
    }

	  return result;
	}
	
	/**
	 * Returns null if any of the five required keys is missing or any path entry lacks fileName or
	 * lines. Conditions come back as StringCondition; without locations they get file "?" and line
	 * -1.
	 */
	public static PreconditionOutputPath create(JSONObject item){
	  if (!item.has("variablesUsed") 
	      || !item.has("path")
	      || !item.has("completedData") 
	      || !item.has("conditions")
	      || !item.has("pathStatus")){
	    return null;
	  }
	  
	  
	  HashMap<String, Set<Integer>> paths = new HashMap<>();
    String sPathStatus = item.getString("pathStatus");
    String sExceptionType = null;
    if (item.has("exceptionType")){
      sExceptionType = item.getString("exceptionType");
    }
    JSONArray aPath = item.getJSONArray("path");
	  
	  for(int i = 0; i < aPath.length(); i++){
      JSONObject jsonPath = aPath.getJSONObject(i);
      if(!jsonPath.has("fileName") || !jsonPath.has("lines")){
        return null;
      }
      String sFileName = jsonPath.getString("fileName");
      
      Set<Integer> setOfLines = new LinkedHashSet<Integer>();
      JSONArray aLines = jsonPath.getJSONArray("lines");
      for (int j = 0; j < aLines.length(); j++) {
        setOfLines.add(aLines.getInt(j));
      }
      
      paths.put(sFileName, setOfLines);
    }
	  PreconditionPath preconditionPath = new PreconditionPath(paths, sPathStatus, sExceptionType);
	  
	  
	  
	  List<ICondition> conditions = new ArrayList<>();
	  JSONArray aConditions = item.getJSONArray("conditions");
	  for(int i = 0; i < aConditions.length(); i++){
      // The setting is read per element, so data written under the other setting does not match
      // the expected form, and the org.json getter throws JSONException.
      if (FAGlobalProperties.INSTANCE.shouldUtaOutputConditionLocations()){
        JSONObject jsonCondition = aConditions.getJSONObject(i);
        String sCondition = jsonCondition.getString("condition");
        String sLocationFile = jsonCondition.getString("fileName");
        int locationLine = jsonCondition.getInt("line");
        conditions.add(new StringCondition(sCondition, sLocationFile, locationLine));
      }else{
        conditions.add(new StringCondition(aConditions.getString(i), "?", -1));
      }
	  }
	  
	  Set<String> variableUsed = new LinkedHashSet<>();
	  JSONArray aVariableUsed = item.getJSONArray("variablesUsed");
	  
	  for(int i = 0; i < aVariableUsed.length(); i++){
	    variableUsed.add(aVariableUsed.getString(i));
	  }
	  
	  // The flag is taken as stored and not recomputed, because rebuilt StringConditions replace
	  // the original conditions.
	  boolean bCompletedData = item.getBoolean("completedData");
	  
	  PreconditionOutputPath outputPath = new PreconditionOutputPath(conditions, preconditionPath, bCompletedData, variableUsed);
	  
	  return outputPath;
	}
	
  /**
   * Compares the lists as sets using ICondition.equals, ignoring order and repeats. Example: [a,
   * a, b] and [b, a] are equal here.
   */
  private boolean areConditionsEqual(List<ICondition> first, List<ICondition> second){
    for (ICondition condition : first){
      if (!second.contains(condition)){
        return false;
      }
    }
    
    for (ICondition condition : second) {
      if (!first.contains(condition)){
        return false;
      }
    }

    return true;
  }
  
  /**
   * Covers the other path when both have the same conditions in any order and this path's file
   * lines include all of the other's. Status and exception type are not compared.
   */
  public boolean contains(PreconditionOutputPath other){
    if (!areConditionsEqual(_conditions, other._conditions)){
      return false;
    }
    
    return _preconditionPath.contains(other._preconditionPath);
  }
  
  @Override
  public boolean equals(Object obj){
    if (!(obj instanceof PreconditionOutputPath)){
      return false;
    }
    
    PreconditionOutputPath other = (PreconditionOutputPath) obj;
    
    if (!_conditions.equals(other._conditions)){
      return false;
    }
    
    if (!_preconditionPath.equals(other._preconditionPath)){
      return false;
    }
    
    if (!_variableUsed.equals(other._variableUsed)){
      return false;
    }
    
    if (_bCompletedData != other._bCompletedData){
      return false;
    }
    
    return true;
  }
}
