/*
 * Wraps a type and a message as a throwable-like value for results, with no cause chain and no
 * path elements.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IThrowable;

/**
 * Throwable object for selenic messages results
 */
public class SelenicMessageThrowable implements IThrowable {

  private final String type;
  private final String message;

  public SelenicMessageThrowable(String type, String message) {
    this.type = type;
    this.message = message;
  }

  @Override
  public IThrowable getCause() {
    return null;
  }

  @Override
  public IPathElement[] getElements() {
    // Returns a fresh empty array on each call, never null.
    return new IPathElement[0];
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public String getType() {
    return type;
  }

}
