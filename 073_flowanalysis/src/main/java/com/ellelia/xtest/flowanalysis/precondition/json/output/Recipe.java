/*
 * Describes one execution path found for an entry point: the conditions needed to take it, the
 * lines visited per file, its status, an optional thrown exception type and a trace. putLine grows
 * the path as locations are visited and setRecipeResults fills conditions and trace; write then
 * emits the recipe as a JSON object, with path entries ordered through FileLinesElement. compareTo
 * gives a stable order, led by lines in the entry point file, which PreconditionOutput uses before
 * writing. equals and hashCode ignore the entry point file and method.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.output;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.common.UList;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.Trace;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;
import com.ellelia.xtest.flowanalysis.precondition.results.IRecipeResults;
import com.ellelia.xtest.flowanalysis.precondition.utils.UCondition;
import com.ellelia.xtest.flowanalysis.precondition.utils.URecipe;
import com.ellelia.xtest.flowanalysis.util.UPrecondition;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Recipe implements IDeepCloneable, IJSONWritable, Comparable<Recipe> {

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // The clone gets the same entry point strings and is put into the map before its conditions
    // and trace are cloned, so the map already holds it while they are processed.
    Recipe clone = new Recipe(_sEntryPointFile, _sEntryPointMethod);
    clones.put(this, clone);

    for (Condition condition : _conditions) {
      clone._conditions.add((Condition)UDeepCloning.getClone(clones, condition));
    }

    for (Map.Entry<String, Set<Integer>> entry : _path.entrySet()) {
      // Line sets are copied, keeping insertion order, so adding lines to the clone leaves the
      // source untouched.
      Set<Integer> clonedLines = new LinkedHashSet<Integer>(entry.getValue());
      clone._path.put(entry.getKey(), clonedLines);
    }

    clone._pathStatus = _pathStatus;
    clone._sExceptionType = _sExceptionType;
    clone._trace = (Trace)UDeepCloning.getClone(clones, _trace);

    return clone;
  }

  // Available in whole output
  private final String _sEntryPointFile;
  private final String _sEntryPointMethod;

  // Available only in particular recipe
  private List<Condition> _conditions = new ArrayList<Condition>();
  /**
   * Each set keeps lines in the order first visited, and that order is what write emits for the
   * file.
   */
  private Map<String /*file name*/, Set<Integer> /*lines*/> _path = new HashMap<String, Set<Integer>>();
  private String _pathStatus = "NOT_FINISHED";
  private String _sExceptionType = null;

  private Trace _trace = Trace.EMPTY;

  public Recipe(String sEntryPointFile, String sEntryPointMethod) {
    // The constructor sets the same defaults as the field initializers.
    _conditions = new ArrayList<>();
    _path = new HashMap<>();
    _pathStatus = "NOT_FINISHED";
    _sEntryPointFile = sEntryPointFile;
    _sEntryPointMethod = sEntryPointMethod;
  }

  /**
   * @return List {@link Condition}s returned by results.
   */
  public List<Condition> getConditions() {
    // The live list is returned, so changes through it affect write, compareTo and equals.
    return _conditions;
  }

  /**
   * @return Map: key: file path, value list of lines in this file
   */
  public Map<String, Set<Integer>> getPath() {
    return _path;
  }

  public Trace getTrace() {
    return _trace;
  }

  public void setRecipeResults(IRecipeResults results) {
    // Conditions are copied from the results and replace any earlier ones; the trace object is
    // stored as returned.
    _conditions = new ArrayList<Condition>(results.getConditions());
    _trace = results.getTrace();
  }

  public void setPathStatus(String pathStatus) {
    _pathStatus = pathStatus;
  }

  /**
   * @param sExceptionType type of the thrown exception
   */
  public void setExceptionType(String sExceptionType) {
    _sExceptionType = sExceptionType;
  }

  public String getPathStatus() {
    return _pathStatus;
  }

  public String getExceptionType() {
    return _sExceptionType;
  }

  /**
   * Add line to this path
   * @param sourceLocation location of the line, ignored if null
   */
  public void putLine(SourceLocation sourceLocation) {
    if (sourceLocation == null) {
      return;
    }
    String sFile = UPrecondition.getFilePath(sourceLocation);
    int line = UPrecondition.getLine(sourceLocation);

    // A file seen for the first time gets a new set, which the put stores; for a known file the
    // put stores the same set again. A repeated line is ignored by the set.
    Set<Integer> lines = _path.get(sFile);
    if (lines == null) {
      lines = new LinkedHashSet<Integer>();
    }
    lines.add(line);
    _path.put(sFile, lines);
  }

  /** Returns true if all condition in returned data are correct */
  public boolean isDataCompleted() {
    // Evaluated on every call, so it reflects the current conditions.
    return UCondition.isAllConditionsCorrect(_conditions);
  }

  @Override
  public void write(String indent, Writer writer, int arrayElementId) throws IOException {
    writeStartObj(indent, writer);
    String nextIndent = UPreconditionJSONWriter.getNextIndent(indent);

    /* Write recipe id*/
    if (FAGlobalProperties.INSTANCE.shouldUtaShowRecipeID()) {
      // Id is the hex hash of the entry point method name, an underscore and this element's index
      // in the array, e.g. index 3 ends in _3, so recipes of one method differ only by index.
      String sId = Integer.toHexString(_sEntryPointMethod.hashCode()) + "_" + arrayElementId;
      writer.write(nextIndent + UPreconditionJSONWriter.createStringField("id", sId) + ",\n");
    }

    List<String> variablesUsed = new ArrayList<String>();
    // Distinct variable arguments across all conditions, written as a sorted list of names.
    for (VariableArgument varUsed : URecipe.collectUniqueArgumentsFromConditions(this)) {
      variablesUsed.add(varUsed.getVarUsedName());
    }
    Collections.sort(variablesUsed);

    /* Write variables used in recipe */
    writer.write(nextIndent
      + UPreconditionJSONWriter.createStringArrayInLineField("variablesUsed", variablesUsed)
      + ",\n");

    List<FileLinesElement> pathLines = new ArrayList<FileLinesElement>();
    for (Map.Entry<String, Set<Integer>> entry : _path.entrySet()) {
      // Each file becomes a FileLinesElement; sorting puts the entry point file first.
      pathLines.add(new FileLinesElement(_sEntryPointFile, entry.getKey(), entry.getValue()));
    }
    Collections.sort(pathLines);

    /* Write path (lines list) */
    UPreconditionJSONWriter.writeArrayInNewLineField("path", pathLines, nextIndent, writer,
      false);
    writer.write(",\n");

    /* Write trace */
    if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      // The trace is written only when the method call description output preference is on.
      _trace.write(nextIndent, writer);
      writer.write(",\n");
    }

    /* Write if path is completed */
    writer.write(nextIndent
      + UPreconditionJSONWriter.createBooleanField("completedData", isDataCompleted()) + ",\n");

    /* Write status */
    writer.write(nextIndent + UPreconditionJSONWriter.createStringField("pathStatus", _pathStatus)
      + ",\n");

    /* Write exception type */
    if (_sExceptionType != null) {
      writer.write(nextIndent
        + UPreconditionJSONWriter.createStringField("exceptionType", _sExceptionType) + ",\n");
    }

    /* Write conditions */
    if (_conditions.size() == 0) {
      // Empty conditions become an empty list field; conditions is the last field, so no comma
      // follows either branch.
      writer.write(nextIndent + UPreconditionJSONWriter.createEmptyList("conditions"));
    } else {
      UPreconditionJSONWriter.writeArrayInNewLineField("conditions", _conditions, nextIndent,
        writer, true);
    }
    writeEndObj(indent, writer);
  }

  @Override
  public int compareTo(Recipe o) {
    List<Integer> thisLinesFromEntryPoint = getLinesFromEntryPointFile();
    List<Integer> otherLinesFromEntryPoint = o.getLinesFromEntryPointFile();

    // Primary key: lines in the entry point file in visiting order, empty if the path never
    // reached that file.
    int linesCompareResults = UList.compare(thisLinesFromEntryPoint, otherLinesFromEntryPoint);

    if (linesCompareResults != 0) {
      return linesCompareResults;
    }

    // Next, conditions are compared by their final text form, in list order.
    List<String> conditions = new ArrayList<String>();
    for (Condition condition : _conditions) {
      conditions.add(condition.getFinalPresentation());
    }

    List<String> otherConditions = new ArrayList<String>();
    for (Condition condition : o._conditions) {
      otherConditions.add(condition.getFinalPresentation());
    }

    int conditionsComparision = UList.compare(conditions, otherConditions);

    if (conditionsComparision != 0) {
      return conditionsComparision;
    }

    int pathStatusComparision = _pathStatus.compareTo(o._pathStatus);

    if (pathStatusComparision != 0) {
      return pathStatusComparision;
    }

    // Exception types are compared only when both are set; if either is null this step is skipped
    // and the file comparison decides.
    if (_sExceptionType != null && o._sExceptionType != null) {
      int thrownExceptionTypeComparision = _sExceptionType.compareTo(o._sExceptionType);

      if (thrownExceptionTypeComparision != 0) {
        return thrownExceptionTypeComparision;
      }
    }

    // Files are compared as sorted name lists; when equal, each file's lines are sorted and
    // compared, so visiting order no longer matters at this stage.
    List<String> files = new ArrayList<String>();
    files.addAll(_path.keySet());
    Collections.sort(files);

    List<String> otherFiles = new ArrayList<String>();
    otherFiles.addAll(o._path.keySet());
    Collections.sort(otherFiles);

    int filesComparision = UList.compare(files, otherFiles);

    if (filesComparision != 0) {
      return filesComparision;
    }

    // The two sorted key lists are equal here, so every file looked up exists in both paths.
    for (String file : files) {
      List<Integer> lines = new ArrayList<Integer>();
      lines.addAll(_path.get(file));
      Collections.sort(lines);

      List<Integer> otherLines = new ArrayList<Integer>();
      otherLines.addAll(o._path.get(file));
      Collections.sort(otherLines);

      int linesComparision = UList.compare(lines, otherLines);

      if (linesComparision != 0) {
        return linesComparision;
      }
    }

    return 0;
  }

  private List<Integer> getLinesFromEntryPointFile() {
    List<Integer> result = new ArrayList<Integer>();
    Set<Integer> lines = _path.get(_sEntryPointFile);
    if (lines != null) {
      result.addAll(lines);
    }
    return result;
  }

  @Override
  public int hashCode() {
    // The hash uses the same fields as equals, leaving out the entry point file and method.
    return Objects.hash(_conditions, _path, _pathStatus, _sExceptionType, _trace);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Recipe)) {
      return false;
    }

    Recipe other = (Recipe)obj;

    if (!_conditions.equals(other._conditions)) {
      return false;
    }

    if (!_path.equals(other._path)) {
      return false;
    }

    if (!_pathStatus.equals(other._pathStatus)) {
      return false;
    }

    if (!UString.equals(_sExceptionType, other._sExceptionType)) {
      return false;
    }

    if (!_trace.equals(other._trace)) {
      return false;
    }

    return true;
  }

}
