package com.ellelia.jtest.database.factories;

/**
 * Creates entities.
 */
public final class GMethodFactory {

  private GMethodFactory() {}
}
