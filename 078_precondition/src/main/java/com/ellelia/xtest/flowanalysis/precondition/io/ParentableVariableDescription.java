/*
 * Describes a variable that carries its own id and a parent id, so described variables can be
 * linked into a hierarchy. It writes itself as a JSON object with the id and parent id ahead of
 * the inherited name, signature, kind and type. Ordering, equality and hashing all take the two
 * ids into account.
 */
package com.ellelia.xtest.flowanalysis.precondition.io;

import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.io.vardescs.VariableDescription;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;

import java.io.IOException;
import java.io.Writer;

public class ParentableVariableDescription extends VariableDescription {

   private String _id;
   private String _parentId;

   public ParentableVariableDescription(
      String id, String parentId, String sName, String sKind, String sType, String signature) {
      super( sName, sKind, sType, signature );
      // Both ids are interned through the global string pool, so equal ids from many descriptions
      // share one String.
      _id = GlobalObjectPools.INSTANCE.strings().get( id );
      _parentId = GlobalObjectPools.INSTANCE.strings().get( parentId );
   }

   @SuppressWarnings("javadoc")
   @Override
   public void write(String indent, Writer writer, int arrayElementId) throws IOException {

      writeStartObj( indent, writer );

      String sNextIndent = UPreconditionJSONWriter.getNextIndent( indent );

      writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( IPreconditionKeys.ID, _id ) + ",\n" );
      writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( IPreconditionKeys.PARENT_ID, _parentId ) + ",\n" );
      writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( IPreconditionKeys.NAME, _sName ) + ",\n" );
      writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( IPreconditionKeys.SIG, _sSig ) + ",\n" );
      writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( IPreconditionKeys.KIND, _sKind ) + ",\n" );
      // The last field has no trailing comma, which keeps the object valid JSON before writeEndObj
      // closes it.
      writer.write( sNextIndent + UPreconditionJSONWriter.createStringField( IPreconditionKeys.TYPE, _sType ) );

      writeEndObj( indent, writer );
   }

   @Override
   protected String getCompareKey() {
      // Drops the first two characters of the id and right-justifies the rest to width 10, so
      // numeric suffixes sort by value. For example, "v_7" becomes "         7", which sorts
      // before "v_12" as "        12". An id shorter than two characters throws
      // StringIndexOutOfBoundsException.
      return String.format("%1$10s", _id.substring(2, _id.length()));
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      // Mixes both ids into the parent hash with multiplier 37, matching the fields compared in
      // equals.
      result = 37 * result + _id.hashCode();
      result = 37 * result + _parentId.hashCode();
      return result;
   }

   @Override
   public boolean equals( Object obj ) {
      if( !(obj instanceof ParentableVariableDescription) ) return false;
      ParentableVariableDescription other = (ParentableVariableDescription)obj;
      // The parent comparison is computed first but returned only after both ids match, so all
      // three checks must hold.
      boolean result = super.equals( obj );
      if( !_id.equals( other._id ) ) return false;
      if( !_parentId.equals( other._parentId ) ) return false;
      return result;
   }
}
