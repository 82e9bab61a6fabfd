package com.ellelia.xtest.common.clone;

/**
 * Thrown due to failure of deep cloning operation. Typically provide a
 * workaround for using cloning with methods which cannot throw checked exceptions.
 */
public class DeepCloningException extends RuntimeException {

  /**
   * Constructs exception with the specified cause.
   */
  public DeepCloningException( CloneNotSupportedException cause ) {
    // Only the checked cloning failure is accepted, so callers that cannot declare it can rethrow
    // it unchecked.
    super( cause );
  }

  private static final long serialVersionUID = -2791466995622826647L;

}
