/*
 * A variable description that also carries an id and a parent id, both passed through the global
 * string pool. write emits the six fields as one JSON object. Equality and hashing extend the
 * inherited ones with the id and parent id.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.json.vardescs.VariableDescription;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;

import java.io.IOException;
import java.io.Writer;

public class ParentableVariableDescription extends VariableDescription {

  public ParentableVariableDescription(String id, String parentId, String sName, String sKind, String sType, String signature) {
    super(sName, sKind, sType, signature);
    _id = GlobalObjectPools.INSTANCE.strings().get(id);
    _parentId = GlobalObjectPools.INSTANCE.strings().get(parentId);
  }
  
  public void write(String indent, Writer writer, int arrayElementId) throws IOException {
    writeStartObj(indent, writer);
    String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
    // Every field but the last ends with a comma and newline; no comma follows type, the last
    // field before the object is closed.
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.ID, _id) + ",\n");
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.PARENT_ID, _parentId) + ",\n");
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.NAME, _sName) + ",\n");
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.SIG, _sSig) + ",\n");
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.KIND, _sKind) + ",\n");
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField(IPreconditionKeys.TYPE, _sType)); 
    writeEndObj(indent, writer);
  }
  
  protected String getCompareKey() {
    // Drops the first two characters of the id and right-aligns the rest to at least ten
    // characters. For example "ab7" becomes nine spaces and "7", which sorts before "ab12" as a
    // string. An id shorter than two characters makes substring throw.
    return String.format("%1$10s", _id.substring(2, _id.length()));
  }
  
  
  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Mixes the id and parent id into the inherited hash with a factor of 37, using the same
    // fields that equals compares, so equal objects hash alike.
    result = 37*result + _id.hashCode();
    result = 37*result + _parentId.hashCode();
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ParentableVariableDescription)) {
      return false;
    }
    
    ParentableVariableDescription other = (ParentableVariableDescription)obj;
    // The inherited comparison is computed first but returned only after both the id and the
    // parent id match.
    boolean result = super.equals(obj);
    if (!_id.equals(other._id)) {
      return false;
    }
    if (!_parentId.equals(other._parentId)) {
      return false;
    }
    
    return result;
  }
  
  private String _id;
  private String _parentId;

}
