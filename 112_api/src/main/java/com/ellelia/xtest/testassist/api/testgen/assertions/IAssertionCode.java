/*
 * Produces the source lines of one assertion for a given test generation context.
 */
package com.ellelia.xtest.testassist.api.testgen.assertions;

import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;

import java.util.List;

public interface IAssertionCode {
  List<String> getCode(ITestGenerationContext context);
}
