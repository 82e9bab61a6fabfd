/*
 * Four constants naming iterator states; the shown code gives them no behaviour.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

public enum IteratorState {
  UNKNOWN, INVALID, BEGIN, END
}
