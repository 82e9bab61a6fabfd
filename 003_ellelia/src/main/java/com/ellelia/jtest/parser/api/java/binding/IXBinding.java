package com.ellelia.jtest.parser.api.java.binding;

/**
 * The resolved meaning of a name.
 */
public interface IXBinding {

  /** @return the kind of this binding */
  int getKind();

  String getName();

  /** @return the key identifying this binding */
  String getKey();

  /**
   * Bit flags; test them with XModifierUtil.
   */
  int getModifiers();
}
