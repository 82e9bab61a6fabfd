/*
 * Models one array-element access as a call-numbered variable argument. It holds the array's
 * description, the index argument and the element type. ArrayElementAccessArgumentProvider builds
 * it with the trace's current stack size as its call number and registers it in that trace.
 * Identity comes from the inherited call number and show flag plus the array and index arguments,
 * so the same element read at two depths stays distinct.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.array;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * Representation of an access to a single array element.
 *
 *
 */
public class ArrayElementAccessArgumentNew extends CallableVariableArgument {

  private VariableDescriptionArgument _arrayArgument;
  private Argument _indexArgument;
  private IModelGeneralType _type;

  /**
   * Package-private, so instances come from the provider; the superclass starts the show flag as
   * true.
   */
  ArrayElementAccessArgumentNew(VariableDescriptionArgument arrayArgument, Argument indexArgument, IModelGeneralType type, int callNumber) {
    super(callNumber);

    _arrayArgument = arrayArgument;
    _indexArgument = indexArgument;
    _type = type;
  }

  public VariableDescriptionArgument getParent() {
    return _arrayArgument;
  }

  public Argument getIndexArgument() {
    return _indexArgument;
  }

  public void setIndexArgument(Argument indexArgument) {
    _indexArgument = indexArgument;
  }

  public void setParent(VariableDescriptionArgument parent) {
    _arrayArgument = parent;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
    // Children are fetched through UDeepCloning with the shared clones map, while _type is passed
    // by reference; the show flag is copied afterwards because the constructor always leaves it
    // true.
    ArrayElementAccessArgumentNew result = new ArrayElementAccessArgumentNew(
        (VariableDescriptionArgument) UDeepCloning.getClone(clones, _arrayArgument),
        (Argument) UDeepCloning.getClone(clones, _indexArgument),
        _type,
        getCallNumber());

    result.setShouldShowCallNumber(shouldShowCallNumber());

    return result;
  }

  @Override
  public String getVariableDescriptionType() {
    // Throws NullPointerException if no type was given at construction.
    return getType().getName();
  }

  @Override
  public IModelGeneralType getType() {
    return _type;
  }

  @Override
  public String getName() {
    // The result is always the constant "[int]", with neither array nor index name in it, so every
    // instance reports the same name.
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("int");                   // index type is always reported as int
    sb.append("]");

    return sb.toString();
  }

  @Override
  public String getKind() {
    return "ArrayAccess";
  }

  @Override
  public boolean isCorrect() {
    // Short-circuits: the index is not checked once the array is incorrect.
    return _arrayArgument.isCorrect() && _indexArgument.isCorrect();
  }

  @Override
  public boolean contains(Argument argument, boolean bConsiderParameters) {
    // The index is searched only when parameters are considered and the method-call-description
    // format flag is on.
    if (bConsiderParameters && FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) { // In OLD json format index argument doesn't
      // participate in message arguments.
      if (_indexArgument.equals(argument) || _indexArgument.contains(argument, bConsiderParameters)) {
        return true;
      }
    }

    // In all other cases, including every argument when the flag is off or parameters are ignored,
    // the search falls to the inherited parentContains.
    return parentContains(argument, bConsiderParameters);
  }

  @Override
  public boolean contains(ILValue value) {
   // Unlike the Argument overload, both array and index are always searched here, whatever the
   // format flag.
   return _arrayArgument.contains(value) ||
          _indexArgument.contains(value);
  }

  @Override
  public void accept(IArgumentVisitor visitor) {
    visitor.visitArrayElementAccessArgumentNew(this);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_arrayArgument, _indexArgument, this.getCallNumber()); // Call number influences equals() and compareTo() in
    // CallableVariableArgument.
  }

  @Override
  public boolean equals(Object obj) {
    // The superclass check requires a CallableVariableArgument with the same call number and show
    // flag, and rejects null.
    if (!super.equals(obj)) {
      return false;
    }

    if (!(obj instanceof ArrayElementAccessArgumentNew)) {
      return false;
    }

    ArrayElementAccessArgumentNew other = (ArrayElementAccessArgumentNew) obj;

    return other._arrayArgument.equals(_arrayArgument) &&
           other._indexArgument.equals(_indexArgument);
  }

}
