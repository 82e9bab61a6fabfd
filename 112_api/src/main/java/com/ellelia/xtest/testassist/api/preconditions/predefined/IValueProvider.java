/*
 * Declares a string value source: peek, remove, shift or fetch the next value, and report sizes.
 */
package com.ellelia.xtest.testassist.api.preconditions.predefined;

import com.ellelia.xtest.testassist.api.TestAssistException;

public interface IValueProvider {

  String peek();

  boolean remove();

  String shiftOne();

  String getNextValue() throws TestAssistException;

  int getOriginalSize();

  int getNumberOfOccurences();

}
