package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.NonVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.IdentityHashMap;

/**
 * Stands for an argument that could not be determined, for example the target object of a call without one. There is one instance.
 */
public final class InvalidArgument extends NonVariableArgument {

  public static final InvalidArgument INSTANCE = new InvalidArgument();

  private InvalidArgument() {
  }

  @Override
  public String getPresentation() {
    return "<invalid>"; //$NON-NLS-1$
  }

  @Override
  public boolean isCorrect() {
    // False here marks the argument as undetermined, in contrast to NullReferenceArgument.
    return false;
  }

  @Override
  public void accept( IArgumentVisitor visitor ) {
    visitor.visitInvalidArgument( this );
  }

  @Override
  public Argument createCloneObject( IdentityHashMap clones ) {
    // Cloning returns the same object, so there is still only one instance.
    return this;
  }

  @Override
  public int hashCode() {
    // The hash depends only on the class, so it agrees with equals, which compares by type.
    return InvalidArgument.class.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    return obj instanceof InvalidArgument;
  }
}
