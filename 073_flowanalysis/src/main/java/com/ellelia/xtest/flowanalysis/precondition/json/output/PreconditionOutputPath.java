/*
 * Holds one analysed execution path for precondition output: the conditions gathered along it, the
 * source lines it visits grouped by file, a status that starts as NOT_FINISHED, and an optional
 * exception type. putLine fills the line map as locations arrive. toJSONObject turns the path into
 * a JSON object whose completedData flag comes from UCondition checking that all conditions are
 * correct. The copy constructor calls copy on each condition and rebuilds each line set, so
 * editing the clone's lists and sets leaves the original alone. equals and hashCode both use all
 * four fields.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.output;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.condition.ICondition;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;
import com.ellelia.xtest.flowanalysis.precondition.utils.UCondition;
import com.ellelia.xtest.flowanalysis.util.UPrecondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreconditionOutputPath {

  protected List<ICondition> _conditions;
  /**
   * Maps a file path to its visited lines, kept in first-visit order by LinkedHashSet; the outer
   * map is a HashMap, so the order of files in the output is not fixed.
   */
  protected Map<String, Set<Integer>> _pathLines;
  protected String _pathStatus;
  protected String _sExceptionType;

  public PreconditionOutputPath(PreconditionOutputPath other) {
    List<ICondition> clonedConditions = new ArrayList<>();
    for (ICondition condition : other.getConditions()) {
      clonedConditions.add(condition.copy());
    }

    Map<String, Set<Integer>> clonedPathLines = new HashMap<>();
    for (Map.Entry<String, Set<Integer>> entry : other._pathLines.entrySet()) {
      Set<Integer> clonedLines = new LinkedHashSet<>(entry.getValue());
      clonedPathLines.put(entry.getKey(), clonedLines);
    }

    _conditions = clonedConditions;
    _pathLines = clonedPathLines;
    _pathStatus = other._pathStatus;
    _sExceptionType = other._sExceptionType;
  }

  public PreconditionOutputPath() {
    _conditions = new ArrayList<>();
    _pathLines = new HashMap<>();
    // _sExceptionType stays null until set, which keeps the exceptionType key out of the JSON.
    _pathStatus = "NOT_FINISHED";
  }

  /**
   * Returns the live list, so a caller's changes alter this path directly.
   */
  public List<ICondition> getConditions() {
    return _conditions;
  }

  public Map<String, Set<Integer>> getPathLines() {
    return _pathLines;
  }

  public Set<VariableDescription> getVariableDescriptions() {
    // LinkedHashSet keeps the first-seen order and drops descriptions equal to ones already added
    // from earlier conditions.
    Set<VariableDescription> results = new LinkedHashSet<>();
    for (ICondition conditions : _conditions) {
      results.addAll(conditions.getVariableDescriptions());
    }
    return results;
  }

  public void setConditions(List<ICondition> conditions) {
    // Copies the given list, so later changes to the caller's list do not reach this path.
    _conditions = new ArrayList<>(conditions);
  }

  public void setPathStatus(String pathStatus) {
    _pathStatus = pathStatus;
  }

  public void setExceptionType(String sExceptionType) {
    _sExceptionType = sExceptionType;
  }

  public String getPathStatus() {
    return _pathStatus;
  }

  public String getExceptionType() {
    return _sExceptionType;
  }

  public void putLine(SourceLocation sourceLocation) {
    // A null location is ignored and records nothing.
    if (sourceLocation == null) {
      return;
    }
    String sFile = UPrecondition.getFilePath(sourceLocation);
    int line = UPrecondition.getLine(sourceLocation);
    Set<Integer> lines = _pathLines.get(sFile);

    if (lines == null) {
      lines = new LinkedHashSet<>();
    }
    lines.add(Integer.valueOf(line));

    // Put back every time, so a newly created set is registered under its file.
    _pathLines.put(sFile, lines);
  }

  public boolean isDataCompleted() {
    return UCondition.isAllConditionsCorrect(_conditions);
  }

  /**
   * Helper method to convert fields of PreconditionOutputPath to JSON format
   *
   * @return Returns JSONObject of PreconditionOutputPath
   */
  public JSONObject toJSONObject() {
    JSONObject result = new JSONObject();
    boolean bCompletedData = isDataCompleted();
    bCompletedData = isDataCompleted();
    JSONArray variableUesd = variableUsedToJSONArray();
    JSONArray path = pathLinesToJSONArray();
    JSONArray conditions = conditionsToJSONArray();
    result.put("completedData", bCompletedData);
    result.put("variablesUsed", variableUesd);
    result.put("conditions", conditions);
    result.put("path", path);
    result.put("pathStatus", _pathStatus);
    // The key appears only after setExceptionType has been given a non-null value.
    if (_sExceptionType != null) {
      result.put("exceptionType", _sExceptionType);
    }
    return result;
  }

  private JSONArray conditionsToJSONArray() {
    // A global setting chooses between objects that carry condition, fileName and line, and plain
    // presentation strings.
    if (FAGlobalProperties.INSTANCE.shouldUtaOutputConditionLocations()) {
      return conditionsWithLocationsToJSONArray();
    } else {
      return conditionsWithoutLocationsToJSONArray();
    }
  }

  private JSONArray conditionsWithLocationsToJSONArray() {
    JSONArray conditions = new JSONArray();
    for (ICondition condition : _conditions) {
      JSONObject jsonCondition = new JSONObject();
      jsonCondition.put("condition", condition.getPresentation());
      jsonCondition.put("fileName", condition.getLocationFileName());
      // A NotCompletedCondition contributes fileName "unknown" and line -1 here.
      jsonCondition.put("line", condition.getLocationLine());
      conditions.put(jsonCondition);
    }
    return conditions;
  }

  private JSONArray conditionsWithoutLocationsToJSONArray() {
    JSONArray conditions = new JSONArray();
    for(ICondition condition : _conditions) {
      conditions.put(condition.getPresentation());
    }
    return conditions;
  }

  private JSONArray variableUsedToJSONArray() {
    Set<String> setOfVariableUsed = UCondition.getUsedVariableNames(_conditions);
    JSONArray variableUsed = new JSONArray();
    for (String sVariableUsedName : setOfVariableUsed) {
      variableUsed.put(sVariableUsedName);
    }
    return variableUsed;
  }

  private JSONArray pathLinesToJSONArray() {
    JSONArray pathLines = new JSONArray();
    // Emits one object per file, holding fileName and its lines in visit order.
    for (Map.Entry<String, Set<Integer>> entry : _pathLines.entrySet()) {
      JSONObject filePath = new JSONObject();
      JSONArray fileLines = new JSONArray();
      for (Integer line : entry.getValue()) {
        fileLines.put(line);
      }
      filePath.put("fileName", entry.getKey());
      filePath.put("lines", fileLines);
      pathLines.put(filePath);
    }
    return pathLines;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal paths hash alike.
    return Objects.hash(_conditions, _pathLines, _pathStatus, _sExceptionType);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PreconditionOutputPath)) {
      return false;
    }
    PreconditionOutputPath other = (PreconditionOutputPath)obj;
    if (!_conditions.equals(other._conditions)) {
      return false;
    }
    if (!_pathLines.equals(other._pathLines)) {
      return false;
    }
    if (!_pathStatus.equals(other._pathStatus)) {
      return false;
    }
    if (!UString.equals(_sExceptionType, other._sExceptionType)) {
      return false;
    }
    return true;
  }
}
