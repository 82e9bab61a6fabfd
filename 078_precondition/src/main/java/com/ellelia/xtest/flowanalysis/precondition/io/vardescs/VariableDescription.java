/*
 * Holds the name, signature, kind and type of one variable and writes them as a JSON object with
 * four string fields. All four strings are looked up in the global string pool at construction.
 * Ordering uses only name and type, while equality compares all four fields.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.vardescs;

import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

public class VariableDescription implements IJSONWritable, Comparable<VariableDescription>
{
    protected String _sName;
    protected String _sSig;
    protected String _sKind;
    protected String _sType;

    /**
     * Parameter order is name, kind, type, signature, which differs from the field order; callers
     * must pass the arguments in this order.
     */
    public VariableDescription( String sName, String sKind, String sType, String signature )
    {
        _sName = GlobalObjectPools.INSTANCE.strings().get( sName );
        _sKind = GlobalObjectPools.INSTANCE.strings().get( sKind );
        _sType = GlobalObjectPools.INSTANCE.strings().get( sType );
        _sSig = GlobalObjectPools.INSTANCE.strings().get( signature );
    }

    @Override
    public void write( String indent, Writer writer, int arrayElementId ) throws IOException
    {
        writeStartObj( indent, writer );

        String sNextIndent = UPreconditionJSONWriter.getNextIndent( indent );

        // Fields are written in the order name, sig, kind, type, each followed by a comma and
        // newline except the last, so the object closes without a trailing comma.
        writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( "name", _sName ) + ",\n" );
        writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( "sig", _sSig ) + ",\n" );
        writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( "kind", _sKind ) + ",\n" );
        writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( "type", _sType ) );

        writeEndObj( indent, writer );
    }

    @Override
    public int compareTo( VariableDescription o )
    {
        String sThisKey = getCompareKey();
        String sOtherKey = o.getCompareKey();

        return sThisKey.compareTo( sOtherKey );
    }

    protected String getCompareKey()
    {
        // For example, name "a.b" and type "int" give the key "a.b | int". Kind and signature are
        // ignored, so descriptions differing only in those compare as 0.
        return _sName + " | " + _sType;
    }

    @Override
    public int hashCode()
    {
        // The signature is left out of the hash even though equals checks it; equal objects still
        // get equal hashes because the hashed fields are a subset of the compared ones.
        return Objects.hash( _sName, _sKind, _sType );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof VariableDescription) ) {
            return false;
        }

        VariableDescription other = (VariableDescription)obj;
        return _sName.equals( other._sName ) && _sKind.equals( other._sKind ) && _sType.equals( other._sType )
            && _sSig.equals( other._sSig );
    }
}
