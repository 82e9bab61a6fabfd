package com.ellelia.xtest.common.diagnostic;

/**
 * Counter adds its argument to a running total, while MinMaxAvgCounter treats the argument as a
 * sample and returns the sample count.
 */
public interface ICounter
  {
	/**
	 * Increases/decreases counter's value
	 * @param i value to increase
	 * @return new counter value
	 */
  int next( int i );
  }
