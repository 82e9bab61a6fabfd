/*
 * Represents one precondition: two arguments joined by a condition operator, with a source
 * location, a kind and a correctness flag. The correctness flag only moves one way during
 * analysis. isCorrect re-checks both arguments, and an incorrect argument turns the flag off for
 * good, unless set copies a correct condition over it. Output text is built by getPresentation,
 * cached by getFinalPresentation, and emitted by write as a bare JSON string or as an object with
 * location fields. Equality comes in three strengths: equals compares kind, correctness and
 * operands. equalsIgnoreRank drops the kind, and equalsIgnoreRankAndCorrectness compares only
 * operator and arguments.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ConditionKind;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.xtest.flowanalysis.precondition.utils.UPrecondition;

import java.io.IOException;
import java.io.Writer;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class Condition implements IDeepCloneable, IJSONWritable {

  private Argument _first;
  private Argument _second;
  private ConditionOperator _operator;
  private SourceLocation _sourceLocation;
  private ConditionKind _kind;
  /**
   * Becomes false when the condition is marked as incorrect or when either of its arguments
   * is found incorrect.
   */
  private boolean _bIsCorrect;
  
  /**
   * Filled by the first getFinalPresentation call, and null until then. Neither set nor deepClone
   * copies it, so each object builds its own text.
   */
  private String _sFinalPresentation = null;

  /**
   * Every new condition starts as NORMAL and correct. Other kinds must be assigned afterwards with
   * setKind.
   */
  public Condition(Argument first, Argument second, ConditionOperator operator, SourceLocation sourceLocation) {
    _first = first;
    _second = second;
    _operator = operator;
    _sourceLocation = sourceLocation;
    _kind = ConditionKind.NORMAL;
    _bIsCorrect = true;
  }

  /**
   * Copies references only, so afterwards both conditions share the same argument, operator and
   * kind objects. It can turn a false correctness flag back to true.
   */
  public void set(Condition other) {
    _first = other._first;
    _second = other._second;
    _operator = other._operator;
    _sourceLocation = other._sourceLocation;
    _kind = other._kind;
    _bIsCorrect = other._bIsCorrect;
  }

  /**
   * Arguments are cloned through the shared identity map, so an argument reached twice maps to a
   * single clone. The correctness flag is carried over to the clone.
   */
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // The kind, operator and source location are shared with the original rather than cloned.
    Condition clone = new Condition(UDeepCloning.getClone(clones, _first),
        UDeepCloning.getClone(clones, _second), _operator, _sourceLocation);
    clone.setKind(_kind);
    clone._bIsCorrect = _bIsCorrect;
    // Registering the clone in the map lets a later lookup of this same condition reuse it instead
    // of producing a second copy.
    clones.put(this, clone);
    return clone;
  }

  public String getFinalPresentation() {
    if (_sFinalPresentation == null) {
      _sFinalPresentation = getPresentation();
    }
    return _sFinalPresentation;
  }

  @Override
  public void write(String indent, Writer writer, int arrayElementId) throws IOException {
    // The global property picks the format: an object with line, fileName and condition fields, or
    // just the quoted condition text.
    if (FAGlobalProperties.INSTANCE.shouldUtaOutputConditionLocations()) {
      writeStartObj(indent, writer);
      String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
      writer.write(sNextIndent +
          UPreconditionJSONWriter.createIntField("line", getLocationLine()) + ",\n");
      writer.write(sNextIndent +
          UPreconditionJSONWriter.createStringField("fileName", getLocationFileName()) +
          ",\n");
      writer.write(sNextIndent +
          UPreconditionJSONWriter.createStringField("condition", getFinalPresentation()));
      writeEndObj(indent, writer);
    } else {
      writer.write(indent + UPreconditionJSONWriter.quote(getFinalPresentation()));
    }
  }

  public boolean contains(ILValue value) {
    return _first.contains(value) || _second.contains(value);
  }

  /**
   * Insertion order is first, then second. If the two arguments are equal, the set holds a single
   * element.
   */
  public Set<Argument> getArguments() {
    Set<Argument> result = new LinkedHashSet<Argument>();
    result.add(_first);
    result.add(_second);
    return result;
  }

  public boolean isCorrect() {
    // The arguments are re-checked before the flag is read, so an argument that became incorrect
    // since the last call is reflected here.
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
    // The direct equality tests run first. The contains calls with true then search inside each
    // argument for the given one.
    return _first.equals(argument) || _second.equals(argument) || _first.contains(argument, true)
        || _second.contains(argument, true);
  }

  public ConditionOperator getConditionOperator() {
    return _operator;
  }

  public SourceLocation getSourceLocation() {
    return _sourceLocation;
  }

  public String getLocationFileName() {
    if (_sourceLocation == null) {
      // Placeholders "?" and -1 stand in when no location is known, so write still produces both
      // fields.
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
   * No separators are added here; spacing comes from the operator's presentation. For example,
   * arguments presenting as a and B with a padded instanceof operator give "a instanceof B".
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
    // Includes the kind, matching equals. hashCodeIgnoreRank below leaves the kind out, to pair
    // with equalsIgnoreRank.
    return Objects.hash(_first, _second, _operator, _bIsCorrect, _kind);
  }

  public int hashCodeIgnoreRank(){
    return Objects.hash(_first, _second, _operator, _bIsCorrect);
  }

  @Override
  public boolean equals(Object obj) {
    // Requires the exact Condition class, so an instance of any subclass is never equal to a
    // Condition.
    if (!obj.getClass().equals(Condition.class)) {
      return false;
    }
    Condition other = (Condition) obj;
    if (_bIsCorrect != other._bIsCorrect) {
      return false;
    }
    if (_kind.equals(other._kind) == false) {
      return false;
    }
    if (equalsIgnoreRankAndCorrectness(other) == false) {
      return false;
    }
    return true;
  }

  public boolean equalsIgnoreRank(Condition other) {
    if (_bIsCorrect != other._bIsCorrect) {
      return false;
    }
    if (equalsIgnoreRankAndCorrectness(other) == false) {
      return false;
    }
    return true;
  }

  public boolean equalsIgnoreRankAndCorrectness(Condition other) {
    // Operator equality relies on ConditionOperatorFactory handing out one instance per binary
    // operator, because ConditionOperator does not override equals.
    if (_operator.equals(other._operator) == false) {
      return false;
    }
    if (_second.equals(other._second) == false) {
      return false;
    }
    if (_first.equals(other._first) == false) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The identity hashes show whether two arguments that print alike are the same object.
    sb.append(_first.toString()).append("  id: ").append(System.identityHashCode(_first));
    sb.append(" ").append(_operator.getPresentation()).append(" ");
    sb.append(_second.toString()).append("  id: ").append(System.identityHashCode(_second));
    sb.append(" isCorrect: ");
    sb.append(_bIsCorrect);
    return sb.toString();
  }

}
