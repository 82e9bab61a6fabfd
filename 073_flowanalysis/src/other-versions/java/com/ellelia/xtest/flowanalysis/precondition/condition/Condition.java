/*
 * Represents one precondition as two arguments joined by an operator, with a source location, a
 * kind and a correctness flag. Its text is built from the arguments' presentations, cached on
 * first request, and written as JSON either as a bare string or as an object with line and file
 * name. Correctness can only be turned off: either a direct mark or a check of the arguments sets
 * it false. Equality and hashing compare operator and both arguments in order, and optionally kind
 * and correctness.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ConditionKind;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.util.UPrecondition;

import java.io.IOException;
import java.io.Writer;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class Condition implements IDeepCloneable, IJSONWritable {

  private Argument _first;
  private Argument _second;
  private ConditionOperator _operator;
  private SourceLocation _sourceLocation;
  private ConditionKind _kind;
  private boolean _bIsCorrect;
  // Cached final presentation, computed on first request
  private String _sFinalPresentation = null;

  /**
   * New conditions start as NORMAL kind and correct.
   */
  public Condition(Argument first, Argument second, ConditionOperator operator, SourceLocation conditionLocation) {
    _first = first;
    _second = second;
    _operator = operator;
    _sourceLocation = conditionLocation;
    _kind = ConditionKind.NORMAL;
    _bIsCorrect = true;
  }

  /**
   * Copies the parameters of other condition into this one
   */
  public void set(Condition other) {
    // Shares the other condition's argument objects instead of cloning them, and leaves this
    // condition's cached presentation in place.
    _first = other._first;
    _second = other._second;
    _operator = other._operator;
    _sourceLocation = other._sourceLocation;
    _kind = other._kind;
    _bIsCorrect = other._bIsCorrect;
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // Arguments are taken from the clone map, so arguments shared between conditions stay shared
    // among the clones; operator and location are reused as they are.
    Condition clone = new Condition((Argument) UDeepCloning.getClone(clones, _first),
                                    (Argument) UDeepCloning.getClone(clones, _second),
                                    _operator, _sourceLocation);
    // Correctness is carried over, so a clone of an incorrect condition is also incorrect.
    clone._bIsCorrect = _bIsCorrect;
    clone.setKind(_kind);
    // Registers this condition's clone so a later lookup of the same condition in this clone pass
    // returns this copy.
    clones.put(this, clone);
    return clone;
  }

  /**
   * Get final presentation of condition.
   */
  public String getFinalPresentation() {
    // Computed only once; later changes through set, setFirst or setSecond do not alter the
    // returned text.
    if (_sFinalPresentation == null) {
      _sFinalPresentation = getPresentation();
    }
    return _sFinalPresentation;
  }

  @Override
  public void write(String indent, Writer writer, int arrayElementId) throws IOException {
    // When location output is on, writes an object with line, fileName and condition fields, for
    // example line -1 and fileName "?" if there is no location; otherwise writes just the quoted
    // presentation.
    if (FAGlobalProperties.INSTANCE.shouldUtaOutputConditionLocations()) {
      writeStartObj(indent, writer);
      String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
      writer.write(sNextIndent + UPreconditionJSONWriter.createIntField("line", getLocationLine()) + ",\n");
      writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("fileName", getLocationFileName()) + ",\n");
      writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("condition", getFinalPresentation()));
      writeEndObj(indent, writer);
    } else {
      writer.write(indent + JSONObject.quote(getFinalPresentation()));
    }
  }

  public boolean contains(ILValue value) {
    return _first.contains(value) || _second.contains(value);
  }

  public Set<Argument> getArguments() {
    // Keeps the first argument before the second; if the two are equal the set holds one element.
    Set<Argument> result = new LinkedHashSet<>();
    result.add(_first);
    result.add(_second);
    return result;
  }

  public boolean isCorrect() {
    // Has a side effect: if either argument reports itself incorrect, this condition is marked
    // incorrect and stays so even if the arguments change later.
    checkIsPresentationCorrect();
    return _bIsCorrect;
  }

  private void checkIsPresentationCorrect() {
    if (!_first.isCorrect() || !_second.isCorrect()) {
      markAsIncorrect();
    }
  }

  public void markAsIncorrect() {
    _bIsCorrect = false;
  }

  public ConditionKind getKind() {
    return _kind;
  }

  public void setKind(ConditionKind kind) {
    _kind = kind;
  }

  public void setFirst(Argument first) {
    _first = first;
  }

  public void setSecond(Argument second) {
    _second = second;
  }

  public Argument getFirstArgument() {
    return _first;
  }

  public Argument getSecondArgument() {
    return _second;
  }

  public boolean contains(Argument argument) {
    // Matches by equality or by deep containment in either argument, with the second contains
    // parameter set to true.
    return _first.equals(argument) || _second.equals(argument)
           || _first.contains(argument, true) || _second.contains(argument, true);
  }

  /**
   * Get condition operator between arguments( ==, <, > etc.)
   */
  public ConditionOperator getConditionOperator() {
    return _operator;
  }

  public SourceLocation getSourceLocation() {
    return _sourceLocation;
  }

  public String getLocationFileName() {
    // A missing location gives "?" here and -1 from getLocationLine, the values written to JSON.
    if (_sourceLocation == null) {
      return "?";
    }
    return UPrecondition.getFilePath(_sourceLocation);
  }

  public int getLocationLine() {
    if (_sourceLocation == null) {
      return -1;
    }
    return _sourceLocation.getStartLine();
  }

  /**
   * Concatenates the three presentations with nothing in between, so any spacing must come from
   * the operator's presentation.
   */
  public String getPresentation() {
    StringBuilder sb = new StringBuilder();
    sb.append(_first.getPresentation());
    sb.append(_operator.getPresentation());
    sb.append(_second.getPresentation());
    return sb.toString();
  }

  @Override
  public int hashCode() {
    // Includes kind and correctness, matching equals; hashCodeIgnoreRank omits the kind to pair
    // with equalsIgnoreRank.
    return Objects.hash(_first, _second, _operator, _bIsCorrect, _kind);
  }

  public int hashCodeIgnoreRank() {
    return Objects.hash(_first, _second, _operator, _bIsCorrect);
  }

  @Override
  public boolean equals(Object obj) {
    // Requires the exact Condition class, so an instance of any subclass is never equal to a
    // Condition.
    if (obj == null || !obj.getClass().equals(Condition.class)) {
      return false;
    }

    Condition other = (Condition) obj;
    // Reads the stored flag directly, without the argument check that isCorrect performs.
    if (_bIsCorrect != other._bIsCorrect) {
      return false;
    }

    if (!_kind.equals(other._kind)) {
      return false;
    }

    if (!equalsIgnoreRankAndCorrectness(other)) {
      return false;
    }

    return true;
  }

  public boolean equalsIgnoreRank(Condition other) {
    if (_bIsCorrect != other._bIsCorrect) {
      return false;
    }

    if (!equalsIgnoreRankAndCorrectness(other)) {
      return false;
    }

    return true;
  }

  public boolean equalsIgnoreRankAndCorrectness(Condition other) {
    // Arguments are compared position by position, so a condition with the arguments swapped is
    // not equal.
    if (!_operator.equals(other._operator)) {
      return false;
    }

    if (!_second.equals(other._second)) {
      return false;
    }

    if (!_first.equals(other._first)) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    // Identity hash codes tell apart arguments that print the same but are different objects.
    sb.append(_first.toString()).append("  id: ").append(System.identityHashCode(_first));
    sb.append(" ").append(_operator.getPresentation()).append(" ");
    sb.append(_second.toString()).append("  id: ").append(System.identityHashCode(_second));

    sb.append(" isCorrect: ");
    sb.append(_bIsCorrect);
    return sb.toString();
  }
}
