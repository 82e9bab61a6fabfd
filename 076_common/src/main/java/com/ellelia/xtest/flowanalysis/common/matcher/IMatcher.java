package com.ellelia.xtest.flowanalysis.common.matcher;

/**
 * Represents an object which can be used to check if given model matches certain criteria
 *
 * @param <T> Generic type of model against which the criteria will be checked
 */
public interface IMatcher<T> {

  /**
   * This method checks if {@code obj} given object matches certain criteria
   *
   * @param obj model against which the criteria will be checked
   * @return {@code true} if object passed checked; {@code false} otherwise
   */
  boolean matches(T obj);

}
