/*
 * Models a class literal such as String.class as a leaf argument that wraps a single model type.
 * Its name and signature render as the type name followed by .class, and its description type
 * renders as Class<name>. Equality and hashing depend only on that type, so two literals of the
 * same type are interchangeable.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;

/**
 * Argument of kind "Class" representing a class literal. <br> For Example: String.class
 * (described as Class&lt;String&gt;).
 * 
 */
@SuppressWarnings("boxing")
public class ClassTypeArgument extends VariableArgument {

  private IModelGeneralType _type;

  /**
   * Creates class type argument for a given type.
   * 
   * @param type type of the class (e.g. String for String.class)
   */
  public ClassTypeArgument(IModelGeneralType type) {
    _type = type;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones) {
    // Returns the same instance instead of a copy; the class offers no way to change _type, so a
    // cloned graph can share it.
    return this;
  }

  /**
   * @return the string "Class".
   */
  @Override
  public String getKind() {
    return "Class";
  }

  @Override
  public String getVariableDescriptionType() {
    StringBuilder sb = new StringBuilder();
    sb.append("Class");
    sb.append("<");
    // For a type named String this yields Class<String>.
    sb.append(getType().getName());
    sb.append(">");

    return sb.toString();
  }

  @Override
  public IModelGeneralType getType() {
    return _type;
  }

  @Override
  public String getName() {
    StringBuilder sb = new StringBuilder();
    sb.append(_type.getName());
    sb.append(".").append("class"); //NOSONAR

    return sb.toString();
  }

  @Override
  public String getSignature() {
    return getName();
  }

  @Override
  public boolean isCorrect() {
    return true;
  }

  @Override
  public boolean contains(Argument argument, boolean bConsiderParameters) {
    // A class literal has no sub-arguments, so it never contains another argument or value.
    return false;
  }

  @Override
  public boolean contains(ILValue value) {
    return false;
  }

  @Override
  public void accept(IArgumentVisitor visitor) {
    visitor.visitClassTypeArgument(this);
  }

  @Override
  public int hashCode() {
    // Hashes _type alone, matching equals, which compares only _type.
    return _type.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ClassTypeArgument)) {
      return false;
    }

    ClassTypeArgument other = (ClassTypeArgument)obj;
    return other._type.equals(_type);
  }

}
