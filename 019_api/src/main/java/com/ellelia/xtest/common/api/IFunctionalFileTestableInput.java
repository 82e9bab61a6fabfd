package com.ellelia.xtest.common.api;

/**
 * File tested by functional tests.
 */
public interface IFunctionalFileTestableInput extends IFileTestableInput
{
}
