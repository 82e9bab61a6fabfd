/*
 * Wraps an array element access argument as a trace element. It is written as a JSON object with
 * the access's used name and the presentation of its index argument, and it is dispatched to a
 * visitor's array indexes method. It deep-clones by cloning the argument through the clone map.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.element;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.visitor.ITraceElementVisitor;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.IdentityHashMap;

public class ArrayIndexesTraceElement extends CallableVarArgTraceElement<ArrayElementAccessArgumentNew> {

    public ArrayIndexesTraceElement( ArrayElementAccessArgumentNew arrayElementAccessArg_ ) {
        super( arrayElementAccessArg_ );
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones_ ) throws CloneNotSupportedException {
        // The result of getClone is cast back to the access argument type; the new element itself
        // is not registered in clones_.
        return new ArrayIndexesTraceElement( (ArrayElementAccessArgumentNew)UDeepCloning.getClone( clones_,
            (ArrayElementAccessArgumentNew)this.getArgument() ) );
    }

    @Override
    public void write( String indent_, Writer writer_, int arrayElementId_ ) throws IOException {
        writeStartObj( indent_, writer_ );

        String sNextIndent = UPreconditionJSONWriter.getNextIndent( indent_ );

        writer_.write( sNextIndent +
                       UPreconditionJSONWriter.createStringField( "name", this.getArgument().getVarUsedName() ) + ",\n" );
        // Indexes go out as one string, the index argument's presentation, not as a JSON array; as
        // the last field it takes no trailing comma.
        writer_.write( sNextIndent +
                       UPreconditionJSONWriter.createStringField( "indexes", this.getArgument().getIndexArgument()
                           .getPresentation() ) );

        writeEndObj( indent_, writer_ );
    }

    @Override
    public void accept( ITraceElementVisitor visitor_ ) {
        visitor_.visitArrayIndexesTraceElement( this );
    }
}
