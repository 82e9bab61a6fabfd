/*
 * Lets a path hold conditions either as located objects or as plain strings, and write and hash
 * both kinds alike.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

import java.io.IOException;
import java.io.Writer;

public interface IBaseCondition
{
  public void writeCondition( String indent, Writer writer )
    throws IOException;

  public String getConditionValue();
}
