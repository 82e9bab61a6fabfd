/*
 * Models a class-literal argument in a precondition. It wraps one model type and renders it as
 * Name.class for its presentation and signature, and as Class<Name> for its variable description
 * type. It refers to no l-values or nested arguments, so both related lists are empty. Equality
 * and hashing depend only on the wrapped type.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.AbstractSingleValueArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.IArgumentTyped;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collections;
import java.util.List;

/**
 * Represents argument of type java.lang.Class.
 */
public class ClassTypeArgument extends AbstractSingleValueArgument {

  /**
   * The only state. It is assigned only in the constructor, and copies share this same type
   * instance.
   */
  private IModelGeneralType _type;

  public ClassTypeArgument(IModelGeneralType type) {
    _type = type;
  }

  /**
   * @see IArgument#getPresentation()
   */
  @Override
  public String getPresentation() {
    // For a type named java.util.List, this builds java.util.List.class.
    StringBuilder sb = new StringBuilder();
    sb.append(_type.getName());
    sb.append(".").append("class");
    return sb.toString();
  }

  /**
   * @see IArgument#getKind()
   */
  @Override
  public String getKind() throws PreconditionException {
    return "Class";
  }

  /**
   * @see IArgumentTyped#copy()
   */
  @Override
  public IArgumentTyped copy() {
    // The copy reuses the same type object, so it is equal to this argument under equals.
    return new ClassTypeArgument(_type);
  }

  /**
   * @see IArgument#getRelatedLValues()
   */
  @Override
  public List<ILValue> getRelatedLValues() {
    return Collections.emptyList();
  }

  /**
   * @see IArgument#getRelatedLArguments()
   */
  @Override
  public List<IArgument> getRelatedLArguments() {
    return Collections.emptyList();
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.precondition.argument.AbstractArgument#presentationIsCorrect()
   */
  @Override
  public boolean presentationIsCorrect() {
    return true;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.precondition.argument.AbstractArgument#getSignature()
   */
  @Override
  public String getSignature() throws PreconditionException {
    // Signature and presentation are the same text, for example Foo.class.
    return this.getPresentation();
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.precondition.argument.IArgument#getVariableDescriptionType()
   */
  @Override
  public String getVariableDescriptionType() throws PreconditionException {
    StringBuilder sb = new StringBuilder();
    sb.append("Class");
    sb.append("<");
    // This goes through getType, so an override of getType changes this text too. For a type named
    // Foo, the result is Class<Foo>.
    sb.append(this.getType().getName());
    sb.append(">");
    return sb.toString();
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.precondition.argument.IArgumentTyped#getType()
   */
  @Override
  public IModelGeneralType getType() {
    return _type;
  }

  @Override
  public int hashCode() {
    return _type.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // The instanceof test also rejects null, so equals(null) returns false.
    if (!(obj instanceof ClassTypeArgument)) {
      return false;
    }
    ClassTypeArgument other = (ClassTypeArgument)obj;
    // Only the wrapped types are compared, which matches hashCode, since that hashes only the
    // type.
    return other._type.equals(_type);
  }
}
