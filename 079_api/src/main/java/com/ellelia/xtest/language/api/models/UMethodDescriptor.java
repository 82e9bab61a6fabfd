package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.models.IMethodDescriptor.LValueDescriptor;

/**
 * Shared method descriptors.
 */
public final class UMethodDescriptor {

  /**
   * Only holds shared constants, so it is never instantiated; both descriptors are built once when
   * the class loads.
   */
  private UMethodDescriptor() {
  }

  /**
   * Affects nothing.
   */
  public static final IMethodDescriptor EMPTY_DESCRIPTOR = new MethodDescriptor( LValueDescriptor.EMPTY,
                                                                                 LValueDescriptor.NOT_AFFECTED,
                                                                                 LValueDescriptor.NOT_AFFECTED );

  /**
   * Affects every parameter, the returned value and the target object.
   */
  public static final IMethodDescriptor ALL_DESCRIPTOR = ModelMethodDescriptor.createAnyModelMethodDescriptor( null );
}
