/*
 * Extends a response format with a name, a strict flag and a schema typed as plain Object.
 */
package com.ellelia.xtest.common.api.ai;

public interface IAISchemaResponseFormat extends IAIResponseFormat {

  public String getName();

  public boolean getStrict();

  public Object getSchema(); // Schema depending on implementation

}
