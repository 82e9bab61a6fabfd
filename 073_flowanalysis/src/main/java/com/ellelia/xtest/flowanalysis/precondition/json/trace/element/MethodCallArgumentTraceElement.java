/*
 * Wraps a method call argument as a trace element. It writes a JSON object with the call's used
 * name and the presentation of each parameter, and dispatches to a visitor's method call method.
 * It deep-clones by cloning its argument through the shared clone map.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.element;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.visitor.ITraceElementVisitor;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class MethodCallArgumentTraceElement extends CallableVarArgTraceElement<MethodCallArgument> {

    public MethodCallArgumentTraceElement( MethodCallArgument mcArg_ ) {
        super( mcArg_ );
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones_ ) throws CloneNotSupportedException {
        // Only the argument goes through clones_; the new element is not registered there, so
        // cloning the same element twice yields two separate wrappers.
        return new MethodCallArgumentTraceElement( (MethodCallArgument)UDeepCloning.getClone( clones_,
            (MethodCallArgument)this.getArgument() ) );
    }

    @Override
    public void write( String indent_, Writer writer_, int arrayElementId_ ) throws IOException {
        writeStartObj( indent_, writer_ );

        String sNextIndent = UPreconditionJSONWriter.getNextIndent( indent_ );

        // The name comes first with a trailing comma. The parameters follow as an inline array of
        // each parameter's presentation, in getParams order, and close the object without a comma.
        writer_.write( sNextIndent +
                       UPreconditionJSONWriter.createStringField( "name", this.getArgument().getVarUsedName() ) + ",\n" );
        List<String> parameters = new ArrayList<String>();
        for( Argument param : this.getArgument().getParams() ) {
            parameters.add( param.getPresentation() );
        }
        writer_.write( sNextIndent +
                       UPreconditionJSONWriter.createStringArrayInLineField( "parameters", parameters ) );

        writeEndObj( indent_, writer_ );
    }

    @Override
    public void accept( ITraceElementVisitor visitor_ ) {
        visitor_.visitMethodCallTraceElement( this );
    }
}
