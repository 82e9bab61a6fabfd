package com.ellelia.xtest.flowanalysis.common.matcher;

/**
 * Matcher that accepts every model.
 *
 * @param <T> Generic type of model
 */
public class TrueMatcher<T> implements IMatcher<T>{

  @Override
  public boolean matches(T t) {
    return true;
  }
}
