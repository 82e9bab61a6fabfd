/*
 * Wraps an allocation argument as a trace element. Its JSON object holds the allocated variable's
 * name and the presentation string of each constructor parameter, and accept routes visitors to
 * the allocation callback.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.element;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.xtest.flowanalysis.precondition.trace.visitor.ITraceElementVisitor;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class AllocationTraceElement extends CallableVarArgTraceElement<AllocationArgument>
{
  /**
   * The same object the superclass stores, kept here with its concrete type so write and deepClone
   * can read it directly.
   */
  private AllocationArgument _allocationArgument;

  public AllocationTraceElement( AllocationArgument allocationArgument)
  {
    super( allocationArgument );
    _allocationArgument = allocationArgument;
  }

  /**
   * Writes an opening brace, a name field followed by a comma and newline, an inline parameters
   * array, then the closing brace; the parameters field is written even when there are no
   * parameters, and arrayElementId is not used.
   */
  @Override
  public void write( String indent, Writer writer, int arrayElementId ) throws IOException
  {
    writeStartObj(indent, writer);
    String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("name", _allocationArgument.getVarUsedName()) + ",\n" );
    List<String> parameters = new ArrayList<String>();
    for( Argument param : _allocationArgument.getParams() )
    {
      parameters.add( param.getPresentation() );
    }
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringArrayInLineField( "parameters", parameters ));
    writeEndObj(indent, writer);
  }

  @Override
  public void accept( ITraceElementVisitor visitor )
  {
    visitor.visitAllocationTraceElement( this );
  }

  /**
   * Only the argument goes through the clone map; the new wrapper is built fresh and, unlike in
   * Trace.deepClone, is not entered in the map.
   */
  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
  {
    return new AllocationTraceElement(UDeepCloning.getClone(clones, _allocationArgument) );
  }
}
