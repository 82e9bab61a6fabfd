/*
 * Recorded value of a method call argument: null, an object reference or text.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

public interface IArgValue {

  boolean isNull();
  
  long getObjectId();
  
  String getValue();
}
