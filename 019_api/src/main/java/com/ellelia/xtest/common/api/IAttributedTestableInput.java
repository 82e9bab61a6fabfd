package com.ellelia.xtest.common.api;

/**
 * Testable input carrying attributes (e.g. set by the scope filters).
 */
public interface IAttributedTestableInput extends ITestableInput, IAttributedEntity
{
}
