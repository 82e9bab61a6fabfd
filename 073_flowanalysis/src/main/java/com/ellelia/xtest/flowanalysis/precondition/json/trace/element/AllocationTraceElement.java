/*
 * Wraps an allocation argument as a trace element. It writes the argument as a JSON object with
 * its used name and the presentation of each parameter, and dispatches itself to a visitor's
 * allocation method. It deep-clones by cloning the argument through the shared clone map.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.element;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.visitor.ITraceElementVisitor;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class AllocationTraceElement extends CallableVarArgTraceElement<AllocationArgument> {

    /**
     * Holds the same object passed to the superclass, kept under its concrete type.
     */
    private AllocationArgument _allocationArgument;

    public AllocationTraceElement( final AllocationArgument allocationArgument_ ) {
        super( allocationArgument_ );
        _allocationArgument = allocationArgument_;
    }

    @Override
    public void write( String indent_, Writer writer_, int arrayElementId_ ) throws IOException {
        writeStartObj( indent_, writer_ );

        String sNextIndent = UPreconditionJSONWriter.getNextIndent( indent_ );

        // The name field ends with a comma and newline because the parameters field follows;
        // parameters is the last field, so it has none. Parameters keep the order getParams gives
        // them.
        writer_.write( sNextIndent +
        UPreconditionJSONWriter.createStringField( "name", _allocationArgument.getVarUsedName() ) + ",\n" );
        List<String> parameters = new ArrayList<String>();
        for( Argument param : _allocationArgument.getParams() ) {
            parameters.add( param.getPresentation() );
        }
        writer_.write( sNextIndent +
                       UPreconditionJSONWriter.createStringArrayInLineField( "parameters", parameters ) );

        writeEndObj( indent_, writer_ );
    }

    @Override
    public void accept( ITraceElementVisitor visitor_ ) {
        visitor_.visitAllocationTraceElement( this );
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones_ ) throws CloneNotSupportedException {
        // Only the argument goes through the clone map; the new element itself is not put into it.
        return new AllocationTraceElement( (AllocationArgument)UDeepCloning.getClone( clones_, _allocationArgument ) );
    }
}
