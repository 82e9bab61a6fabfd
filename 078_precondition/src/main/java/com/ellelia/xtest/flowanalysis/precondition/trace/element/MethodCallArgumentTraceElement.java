/*
 * Wraps a method call argument as a trace element. Its JSON object gives the name of the variable
 * used in the call and the presentation of each parameter, and accept routes visitors to the
 * method-call callback.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.element;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.xtest.flowanalysis.precondition.trace.visitor.ITraceElementVisitor;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class MethodCallArgumentTraceElement extends CallableVarArgTraceElement<MethodCallArgument>
{
  public MethodCallArgumentTraceElement( MethodCallArgument mcArg)
  {
    super(mcArg);
  }

  /**
   * Only the argument passes through the clone map; the new wrapper is built fresh and not entered
   * in the map.
   */
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
  {
    return new MethodCallArgumentTraceElement( UDeepCloning.getClone(clones, getArgument()) );
  }

  /**
   * Uses the same layout as an allocation element: a name field, then an inline parameters array
   * built from each parameter's presentation in order. The parameters field is written even when
   * there are none, and arrayElementId is not used.
   */
  @Override
  public void write( String indent, Writer writer, int arrayElementId ) throws IOException
  {
    writeStartObj(indent, writer);
    String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("name", this.getArgument().getVarUsedName()) + ",\n" );
    List<String> parameters = new ArrayList<String>();
    for( Argument param : this.getArgument().getParams() )
    {
      parameters.add( param.getPresentation() );
    }
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringArrayInLineField( "parameters", parameters ));
    writeEndObj(indent, writer);
  }

  @Override
  public void accept( ITraceElementVisitor visitor )
  {
    visitor.visitMethodCallTraceElement( this );
  }
}
