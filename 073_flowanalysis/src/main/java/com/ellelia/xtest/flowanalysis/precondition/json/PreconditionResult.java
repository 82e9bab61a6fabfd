/*
 * Describes one finding inside a method: where it is, the variables involved and the alternative
 * preconditions that lead there, and turns it into JSON. A result made from a file and line binds
 * lazily to a path element. `match` tests the element's source start line and file, and once one
 * matches it is cached, so later calls only compare with that element. `setConditions` folds a
 * list of conditions into one `Precondition`. `dumpToJSONObject` writes the result, leaving out
 * incomplete preconditions when the global `hideNonCompletedData` setting is on.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.common.dev.UTesting;
import com.ellelia.xtest.flowanalysis.precondition.Condition;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreconditionResult {

  private String _sMethodQualifiedName;
  private String _sFilePath;
  private int _codeLine;
  private String _sFinding;
  private Set<VariableDescription> _setOfVariableDesc = new HashSet<>();
  private Set<Precondition> _setOfPreconditions = new HashSet<>();
  /**
   * Stored by `setJSONString` and returned by `getJSONString`; it is not part of `equals` or the
   * JSON dump.
   */
  private String _sJSON = "";
  /**
   * Set by the first successful `match` and used for every later `match`.
   */
  private IPathElement _element;

  public PreconditionResult(String sMethodQualifiedName, String sFinding) {
    _sMethodQualifiedName = sMethodQualifiedName;
    _sFinding = sFinding;
  }

  public PreconditionResult(String sMethodQualifiedName, String sFilePath, int codeLine) {
    _sMethodQualifiedName = sMethodQualifiedName;
    _sFilePath = sFilePath;
    _codeLine = codeLine;
    // The finding text joins path and line; for example, "src/a.cpp" and 12 give "src/a.cpp (12)".
    _sFinding = sFilePath + " (" + codeLine + ")";
  }

  public void addVariableDescription(VariableDescription variableDescription) {
    _setOfVariableDesc.add(variableDescription);
  }

  public void addPrecondition(Precondition precondition) {
    _setOfPreconditions.add(precondition);
  }

  public void setJSONString(String sJSON) {
    _sJSON = sJSON;
  }

  /**
   * Each call adds one `Precondition`. For example, "x > 0" (correct, uses x) and "p != null" (not
   * correct, uses p) give variables {x, p}, both condition texts and completed false. An empty
   * list gives empty sets with completed true. The variable descriptions also go into the
   * result-wide set.
   */
  public void setConditions(List<Condition> conditions) {
    Set<String> usedVariables = new HashSet<>();
    Set<String> conditionList = new HashSet<>();
    boolean bCompletedData = true;
    for (Condition condition : conditions) {
      if (!condition.isCorrect()) {
        bCompletedData = false;
      }
      for (VariableDescription variableDescription : condition.getVariableDescriptions()) {
        usedVariables.add(variableDescription.getName());
        _setOfVariableDesc.add(variableDescription);
      }
      conditionList.add(condition.getPresentation());
    }
    _setOfPreconditions.add(new Precondition(usedVariables, conditionList, bCompletedData));
  }

  public String getJSONString() {
    return _sJSON;
  }

  public boolean match(IPathElement element) {
    if (_element != null) {
      return _element.equals(element);
    }
    SourceLocation sourceLocation = element.getCfgElement().getSourceLocation();
    if (sourceLocation == null) {
      return false;
    }
    File file;
    // Under unit testing the stored path is taken relative to the test root directory.
    if (UTesting.isUnitTesting()) {
      file = new File(UTesting.getRootTestDirPath(), _sFilePath);
    } else {
      file = new File(_sFilePath);
    }
    // `File.equals` compares path names, not resolved files, so the stored path must be spelled
    // the same way as the source location's file.
    if (_codeLine == sourceLocation.getStartLine() 
        && file.equals(sourceLocation.getFile())  )  {
      _element = element;
      return true;
    }
    return false;
  }

  public JSONObject dumpToJSONObject() {
    JSONObject result = new JSONObject();
    result.put("methodQualifiedName", _sMethodQualifiedName);
    result.put("finding", _sFinding);
    JSONArray variableDesc = new JSONArray();
    for (VariableDescription variableDescription : _setOfVariableDesc) {
      variableDesc.put(variableDescription.dumpToJSONObject());
    }
    result.put("variableDesc", variableDesc);
    JSONArray preconditions = new JSONArray();
    for (Precondition precondition : _setOfPreconditions) {
      // Skipped preconditions are only left out of the output; they stay in the set and still
      // count for `equals`.
      if (FAGlobalProperties.INSTANCE.hideNonCompletedData() && !precondition.isCompleted()) {
        continue;
      }
      preconditions.put(precondition.dumpToJSONObject());
    }
    result.put("setOfPreconditions", preconditions);
    return result;
  }
  
  /**
   * The hash uses only the fields that equals compares, so a match() that caches an element does
   * not change the hash of a result already stored in a HashSet.
   */
  @Override
  public int hashCode() {
    return Objects.hash(_sMethodQualifiedName,_sFinding,_setOfVariableDesc,_setOfPreconditions);
  }
  
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PreconditionResult)) {
      return false;
    }
    PreconditionResult other = (PreconditionResult)obj;
    // The element cache and JSON string are left out, so equality depends on the name, the finding
    // and the two sets, compared as unordered sets.
    if (!_sMethodQualifiedName.equals(other._sMethodQualifiedName) 
        || !_sFinding.equals(other._sFinding)) {
      return false;
    }
    if ((_setOfVariableDesc.size() != other._setOfVariableDesc.size())
        || (_setOfPreconditions.size() != other._setOfPreconditions.size())) {
      return false;
    }
    for (VariableDescription variableDescription : _setOfVariableDesc) {
      if (!other._setOfVariableDesc.contains(variableDescription)) {
        return false;
      }
    }
    for (Precondition precondition : _setOfPreconditions) {
      if (!other._setOfPreconditions.contains(precondition)) {
        return false;
      }
    }
    return true;
  }
}
