/*
 * Accessors for a test artifact's id, name, author, location and parent suite.
 */
package com.ellelia.xtest.testcases.api;

import com.ellelia.xtest.common.api.IAttributedEntity;

public interface ITestArtifact extends IAttributedEntity
{
  String getId();

  String getName();

  String getAuthor();

  ITestLocation getTestLocation();

  ITestSuite getParentSuite();
}
