package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.NonVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

/**
 * The null reference (a null pointer or a null object). There is one instance.
 */
public final class NullReferenceArgument extends NonVariableArgument {

  public static final NullReferenceArgument INSTANCE = new NullReferenceArgument();

  private NullReferenceArgument() {
  }

  @Override
  public String getPresentation() {
    return "null"; //$NON-NLS-1$
  }

  @Override
  public boolean isCorrect() {
    // Null is a real argument value, so unlike InvalidArgument it counts as correct.
    return true;
  }

  @Override
  public void accept( IArgumentVisitor visitor ) {
    visitor.visitNullReferenceArgument( this );
  }

  @Override
  public Argument createCloneObject( IdentityHashMap clones ) {
    // Cloning returns the same object, so there is still only one instance.
    return this;
  }

  @Override
  public int hashCode() {
    return NullReferenceArgument.class.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    // Equality is by type, consistent with the class-based hash code.
    return obj instanceof NullReferenceArgument;
  }
}
