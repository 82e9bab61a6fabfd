package com.ellelia.xtest.common.api;

/**
 * Testable input located by an URI (e.g. a web page).
 */
public interface IRemoteTestableInput extends ITestableInput
{
  /** @return the URI */
  String getUri();
}
