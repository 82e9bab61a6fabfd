/*
 * Holds the analysis result for one entry point method: its file, method name, optional target
 * object type, method kinds, lines to cover, variable descriptions and recipes. write emits it as
 * one JSON object, sorting variable descriptions and recipes first so the output order is stable.
 * compareTo orders outputs by file, then by smallest line to cover, then by method name. equals
 * and hashCode ignore the lines to cover and the order of recipes. Instances come from
 * PreconditionOutputBuilder, which passes in recipes it has already filtered.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.output;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.common.UCollections;
import com.ellelia.xtest.flowanalysis.precondition.json.vardescs.VariableDescription;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * <h3>Usage</h3>
 * <p>
 * This class should be created using builder: {@link PreconditionOutputBuilder}
 */
public class PreconditionOutput implements IJSONWritable, Comparable<PreconditionOutput> {
  private final String _sEntryPointMethod;
  private final String _sEntryPointFile;
  private final String _sTargetObjectType;
  /**
   * Sorted ascending in the constructor, so index 0 holds the smallest line; compareTo relies on
   * this.
   */
  private final List<Integer> _linesToCover;
  private final String _sMethodKinds;

  /**
   * The list passed in is held as is, returned by getRecipes and sorted in place by write.
   */
  private final List<Recipe> _recipes;
  private final Set<VariableDescription> _setOfVariableDescriptions;

  protected PreconditionOutput(String sEntryPointMethod, String sEntryPointFile,
    String sTargetObjectType, Set<Integer> linesToCover, String sMethodKinds, List<Recipe> recipes,
    Set<VariableDescription> setOfVariableDescriptions) {
    _sEntryPointFile = sEntryPointFile;
    _sEntryPointMethod = sEntryPointMethod;
    _sTargetObjectType = sTargetObjectType;
    _linesToCover = new ArrayList<Integer>();
    _linesToCover.addAll(linesToCover);
    Collections.sort(_linesToCover);
    _sMethodKinds = sMethodKinds;
    _recipes = recipes;
    _setOfVariableDescriptions = setOfVariableDescriptions;
  }

  public List<Recipe> getRecipes() {
    return _recipes;
  }

  @Override
  public int compareTo(PreconditionOutput o) {
    int result = _sEntryPointFile.compareTo(o._sEntryPointFile);

    if (result != 0) {
      return result;
    }

    // An empty lines list counts as -1, so it sorts before any output with lines in the same file.
    // E.g. lines {12, 7} become [7, 12]; against [9] the difference 7 - 9 = -2 puts this output
    // first.
    int thisMinLineToCover = _linesToCover.size() == 0 ? -1 : _linesToCover.get(0).intValue();
    int otherMinLineToCover =
      o._linesToCover.size() == 0 ? -1 : o._linesToCover.get(0).intValue();

    result = thisMinLineToCover - otherMinLineToCover;

    if (result != 0) {
      return result;
    }

    return _sEntryPointMethod.compareTo(o._sEntryPointMethod);
  }

  @Override
  public void write(String indent, Writer writer, int arrayElementId) throws IOException {
    writeStartObj(indent, writer);

    String nextIndent = UPreconditionJSONWriter.getNextIndent(indent);

    /* Write entry point data */
    writer.write(nextIndent + UPreconditionJSONWriter.createStringField("entryPointFile", _sEntryPointFile) + ",\n");
    writer.write(nextIndent + UPreconditionJSONWriter.createStringField("entryPointMethod", _sEntryPointMethod) + ",\n");
    if (_sTargetObjectType != null) { // Target object type is optional
      writer.write(nextIndent + UPreconditionJSONWriter.createStringField("targetObjectType", _sTargetObjectType)
        + ",\n");
    }
    writer.write(nextIndent + UPreconditionJSONWriter.createStringField("methodKinds", _sMethodKinds)
      + ",\n");
    writer.write(nextIndent
      + UPreconditionJSONWriter.createIntArrayInLineField("linesToCover", _linesToCover) + ",\n");

    /* Sorted variable descriptions */
    List<VariableDescription> variables = new ArrayList<VariableDescription>();
    // Copied into a list so the set itself is untouched; sorting uses VariableDescription's
    // natural order.
    variables.addAll(_setOfVariableDescriptions);
    Collections.sort(variables);
    UPreconditionJSONWriter.writeArrayInNewLineField("variableDesc", variables,
      nextIndent, writer, false);
    // This comma separates variableDesc from the paths field; paths is the last field, so nothing
    // follows it before the object is closed.
    writer.write(",\n");

    /* Sorted recipes */
    Collections.sort(_recipes);
    // The recipe list was sorted in place just above by Recipe.compareTo, so the order seen
    // through getRecipes changes after a write.
    UPreconditionJSONWriter.writeArrayInNewLineField("paths", _recipes, nextIndent, writer,
      false);

    writeEndObj(indent, writer);
  }

  @Override
  public int hashCode() {
    // Recipes are hashed as a set, so reordering them, as write does, leaves the hash unchanged.
    return Objects.hash(_sEntryPointFile, _sEntryPointMethod, _sTargetObjectType,
      _sMethodKinds, _setOfVariableDescriptions, new HashSet<Recipe>(_recipes));
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PreconditionOutput)) {
      return false;
    }

    PreconditionOutput other = (PreconditionOutput)obj;

    if (!_sEntryPointMethod.equals(other._sEntryPointMethod)) {
      return false;
    }

    if (!_sEntryPointFile.equals(other._sEntryPointFile)) {
      return false;
    }

    // Target object type may be null, so a null-aware comparison is used.
    if (!UObject.equals(_sTargetObjectType, other._sTargetObjectType)) {
      return false;
    }

    if (!_sMethodKinds.equals(other._sMethodKinds)) {
      return false;
    }

    if (!equalsContentOfSets(_setOfVariableDescriptions, other._setOfVariableDescriptions)) {
      return false;
    }

    if (_recipes.size() != other._recipes.size()) {
      return false;
    }

    if (!UCollections.containsTheSameElements(_recipes, other._recipes)) {
      return false;
    }

    return true;
  }

  /**
   * Two-way containment test: each element of one set must be found by the other set's contains,
   * so the result holds whatever set classes are passed.
   */
  private <T> boolean equalsContentOfSets(Set<T> first, Set<T> second) {
    for (T element : first) {
      if (!second.contains(element)) {
        return false;
      }
    }
    for (T element : second) {
      if (!first.contains(element)) {
        return false;
      }
    }
    return true;
  }

}
