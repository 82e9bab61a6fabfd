package com.ellelia.xtest.common.async;

/**
 * Interface for handling callable entities as described by purely functional
 * implementations. Simple and effective approach to make anything <i>callable</i>.
 * Implementations may be nested, but client must provide static final references
 * so that actual implementations can not be changed. Additionally, implementations
 * must ensure that they are not dependent on any data that may change.
 *
 * @param <T>
 *          Optional type of return value of invoked method.
 *
 */
@FunctionalInterface
public interface ICallable<T> {

  /**
   * Method is used call any code that needs to be called. It is passed to
   * all utilities that simplify synchronous and asynchronous method execution.
   * Notice that returned value can be casted only when the call is 
   * blocking.
   *
   * @return Response of the method call.
   *
   * @throws Exception
   *           when problem occurs in response creation on the other side.
   */
  public T call() throws Exception;

}
