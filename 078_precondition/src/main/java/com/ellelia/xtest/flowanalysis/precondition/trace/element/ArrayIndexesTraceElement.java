/*
 * Wraps an array element access as a trace element. Its JSON object gives the accessed variable's
 * name and the presentation of the index argument, and accept routes visitors to the array-index
 * callback.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.element;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.xtest.flowanalysis.precondition.trace.visitor.ITraceElementVisitor;

import java.io.IOException;
import java.io.Writer;
import java.util.IdentityHashMap;

public class ArrayIndexesTraceElement extends CallableVarArgTraceElement<ArrayElementAccessArgumentNew>
{
  public ArrayIndexesTraceElement( ArrayElementAccessArgumentNew arrayElementAccessArg)
  {
    super(arrayElementAccessArg);
  }

  /**
   * Clones the argument through the shared map and wraps it in a new element; the element itself
   * is not entered in the map.
   */
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
  {
    return new ArrayIndexesTraceElement( UDeepCloning.getClone(clones, getArgument()) );
  }

  /**
   * Writes two string fields; only the first has a trailing comma because the indexes field is
   * last before the closing brace. arrayElementId is not used.
   */
  @Override
  public void write( String indent, Writer writer, int arrayElementId ) throws IOException
  {
    writeStartObj(indent, writer);
    String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("name", this.getArgument().getVarUsedName()) + ",\n" );
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("indexes", this.getArgument().getIndexArgument().getPresentation()) );
    writeEndObj(indent, writer);
  }

  @Override
  public void accept( ITraceElementVisitor visitor )
  {
    visitor.visitArrayIndexesTraceElement( this );
  }
}
