/*
 * Holds one analyzed execution path from an entry point method: the conditions that must hold on
 * it, the source lines it visits grouped by file, a path status, an optional exception type and a
 * call trace. The analysis fills a recipe through putLine, removeLine and setRecipeResults, and
 * write then emits it as one JSON object. compareTo orders recipes first by entry point file
 * lines, then by conditions, status and the rest of the path. equals and hashCode use the same
 * five mutable fields and ignore the entry point names, and deepClone copies the condition list
 * and line sets.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.output;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.common.UList;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.utils.UCondition;
import com.ellelia.xtest.flowanalysis.precondition.engine.results.IRecipeResults;
import com.ellelia.xtest.flowanalysis.precondition.io.utils.URecipe;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.xtest.flowanalysis.precondition.trace.Trace;
import com.ellelia.xtest.flowanalysis.precondition.utils.UPrecondition;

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

	/**
	 * Replaced, not appended to, by setRecipeResults; getConditions hands out this live list.
	 */
	private List<Condition> _conditions = new ArrayList<>();
	/**
	 * Maps a file path to the lines visited in it; LinkedHashSet keeps first-visit order, which
	 * compareTo relies on for the entry point file.
	 */
	private Map<String, Set<Integer>> _path = new HashMap<>();
	/**
	 * The entry point file and method are fixed at construction and take no part in equals or
	 * hashCode.
	 */
	private final String _sEntryPointFile;
	private final String _sEntryPointMethod;
	/**
	 * Must stay non-null, since compareTo and equals call methods on it directly.
	 */
	private String _pathStatus = "NOT_FINISHED";
	/**
	 * Null means no exception, and write then leaves out the exceptionType field.
	 */
	private String _sExceptionType = null;
	private Trace _trace = Trace.EMPTY;

	public Recipe(String sEntryPointFile, String sEntryPointMethod) {
		_sEntryPointFile = sEntryPointFile;
		_sEntryPointMethod = sEntryPointMethod;

	}

	/**
	 * Returns the live list, so changes made by callers show up in write, compareTo and equals.
	 */
	public List<Condition> getConditions() {
		return _conditions;
	}

	public Map<String, Set<Integer>> getPath() {
		return _path;
	}

	public Trace getTrace() {
		return _trace;
	}

	/**
	 * Copies the results' conditions into a new list, so later changes to that list do not reach
	 * this recipe; the trace is taken as is.
	 */
	public void setRecipeResults(IRecipeResults results) {
		_conditions = new ArrayList<>(results.getConditions());
		_trace = results.getTrace();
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

	/**
	 * A null location is ignored. Adding a line already present for the file changes nothing,
	 * because the set drops duplicates and keeps the line's first position.
	 */
	public void putLine(SourceLocation sourceLocation) {
		if (sourceLocation == null) {
			return;
		}
		String sFile = UPrecondition.getFilePath(sourceLocation);
		int line = UPrecondition.getLine(sourceLocation);
		Set<Integer> lines = _path.get(sFile);
		if (lines == null) {
			lines = new LinkedHashSet<>();
		}
		lines.add(line);
		_path.put(sFile, lines);
	}

	/**
	 * Drops one line from its file's set; the file key stays even when its set becomes empty, so
	 * write still lists the file and compareTo still counts it.
	 */
	public void removeLine(SourceLocation sourceLocation) {
		if (sourceLocation == null) {
			return;
		}
		String sFile = UPrecondition.getFilePath(sourceLocation);
		int line = UPrecondition.getLine(sourceLocation);
		Set<Integer> lines = _path.get(sFile);
		if (lines == null) {
			return;
		}
		lines.remove(line);
	}

	/**
	 * Delegates to UCondition; the result is written as completedData.
	 */
	public boolean isDataCompleted() {
		return UCondition.isAllConditionsCorrect(_conditions);
	}

	@Override
	public void write(String indent, Writer writer, int arrayElementId) throws IOException {

		writeStartObj(indent, writer);
		String nextIndent = UPreconditionJSONWriter.getNextIndent(indent);

		if (FAGlobalProperties.INSTANCE.shouldUtaShowRecipeID()) {
			// The id is the entry method name's hash in hex plus the array index, so a hash of 255
			// at index 3 gives "ff_3".
			String sId = Integer.toHexString(_sEntryPointMethod.hashCode()) + "_" + arrayElementId;
			writer.write(nextIndent + UPreconditionJSONWriter.createStringField("id", sId) + ",\n");
		}
		List<String> variablesUsed = new ArrayList<>();
		for (VariableDescriptionArgument varUsed : URecipe.collectUniqueArgumentsFromConditions(this)) {
			variablesUsed.add(varUsed.getVarUsedName());
		}
		// Sorted so the output does not depend on the order in which the conditions yielded their
		// variables.
		Collections.sort(variablesUsed);
		writer.write(nextIndent + UPreconditionJSONWriter.createStringArrayInLineField("variablesUsed", variablesUsed) + ",\n");

		List<FileLinesElement> pathLines = new ArrayList<>();
		for (Map.Entry<String, Set<Integer>> entry : _path.entrySet()) {
			pathLines.add(new FileLinesElement(_sEntryPointFile, entry.getKey(), entry.getValue()));
		}
		// Each file's lines are wrapped together with the entry point file and sorted, so the path
		// array order does not depend on HashMap order.
		Collections.sort(pathLines);

		UPreconditionJSONWriter.writeArrayInNewLineField("path", pathLines, nextIndent, writer, false);
		// Every field before conditions ends with a comma, because conditions is always written
		// last and closes the object without one.
		writer.write(",\n");

		if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
			_trace.write(nextIndent, writer);
			writer.write(",\n");
		}

		writer.write(nextIndent + UPreconditionJSONWriter.createBooleanField("completedData", isDataCompleted()) + ",\n");

		writer.write(nextIndent + UPreconditionJSONWriter.createStringField("pathStatus", _pathStatus) + ",\n");

		if (_sExceptionType != null) {
			writer.write(nextIndent + UPreconditionJSONWriter.createStringField("exceptionType", _sExceptionType) + ",\n");
		}

		// An empty list gets a compact field instead of an array written on new lines.
		if (_conditions.size() == 0) {
			writer.write(nextIndent + UPreconditionJSONWriter.createEmptyList("conditions"));
		} else {
			UPreconditionJSONWriter.writeArrayInNewLineField("conditions", _conditions, nextIndent, writer, true);
		}

		writeEndObj(indent, writer);
	}

	@Override
	public int compareTo(Recipe o) {
		// Entry point file lines are compared in visit order, not sorted; a recipe that never
		// visited that file compares as an empty list.
		List<Integer> thisLinesFromEntryPoint = getLinesFromEntryPointFile();
		List<Integer> otherLinesFromEntryPoint = o.getLinesFromEntryPointFile();
		int linesCompareResults = UList.compare(thisLinesFromEntryPoint, otherLinesFromEntryPoint);
		if (linesCompareResults != 0) {
			return linesCompareResults;
		}

		List<String> conditions = new ArrayList<>();
		for (Condition condition : _conditions) {
			conditions.add(condition.getFinalPresentation());
		}
		List<String> otherConditions = new ArrayList<>();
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

		// Exception types are compared only when both are set; if either is null this step is
		// skipped, so such recipes can still compare as 0.
		if (_sExceptionType != null && o._sExceptionType != null) {
			int thrownExceptionTypeComparision = _sExceptionType.compareTo(o._sExceptionType);
			if (thrownExceptionTypeComparision != 0) {
				return thrownExceptionTypeComparision;
			}
		}

		List<String> files = new ArrayList<>();
		files.addAll(_path.keySet());
		// File names are sorted before comparing, so HashMap order does not affect the result.
		Collections.sort(files);
		List<String> otherFiles = new ArrayList<>();
		otherFiles.addAll(o._path.keySet());
		Collections.sort(otherFiles);
		int filesComparision = UList.compare(files, otherFiles);
		if (filesComparision != 0) {
			return filesComparision;
		}

		// Reaching here means both recipes hold the same file names, so o._path.get(file) finds a
		// set for each one.
		for (String file : files) {
			List<Integer> lines = new ArrayList<>();
			lines.addAll(_path.get(file));
			Collections.sort(lines);
			List<Integer> otherLines = new ArrayList<>();
			otherLines.addAll(o._path.get(file));
			Collections.sort(otherLines);

			int linesComparision = UList.compare(lines, otherLines);
			if (linesComparision != 0) {
				return linesComparision;
			}
		}

		return 0;
	}

	/**
	 * Returns a copy in insertion order, or an empty list when the entry point file was never
	 * visited.
	 */
	private List<Integer> getLinesFromEntryPointFile() {
		List<Integer> result = new ArrayList<>();
		Set<Integer> lines = _path.get(_sEntryPointFile);
		if (lines != null) {
			result.addAll(lines);
		}
		return result;
	}

	@Override
	public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
		Recipe clone = new Recipe(_sEntryPointFile, _sEntryPointMethod);
		// The clone goes into clones before its conditions and trace are cloned, so the map
		// already holds this recipe while they are.
		clones.put(this, clone);
		for (Condition condition : _conditions) {
			clone._conditions.add(UDeepCloning.getClone(clones, condition));
		}
		for (Map.Entry<String, Set<Integer>> entry : _path.entrySet()) {
			// Each line set is copied into a new LinkedHashSet, so putLine or removeLine on the
			// clone leaves this recipe unchanged and visit order is kept.
			Set<Integer> clonedLines = new LinkedHashSet<>(entry.getValue());
			clone._path.put(entry.getKey(), clonedLines);
		}
		clone._pathStatus = _pathStatus;
		clone._sExceptionType = _sExceptionType;
		clone._trace = UDeepCloning.getClone(clones, _trace);
		return clone;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal recipes hash alike.
		return Objects.hash(_conditions, _path, _pathStatus, _sExceptionType, _trace);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Recipe)) {
			return false;
		}
		Recipe other = (Recipe) obj;
		if (!this._conditions.equals(other._conditions)) {
			return false;
		}
		if (!this._path.equals(other._path)) {
			return false;
		}
		if (!this._pathStatus.equals(other._pathStatus)) {
			return false;
		}
		// UString.equals is used here because the exception type may be null on either side.
		if (!UString.equals(this._sExceptionType, other._sExceptionType)) {
			return false;
		}
		if (!this._trace.equals(other._trace)) {
			return false;
		}

		return true;
	}

}
