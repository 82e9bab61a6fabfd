/*
 * Value object for one variable entry of the JSON output, written as an object with name, sig,
 * kind and type fields. Strings are passed through the global string pool on construction,
 * ordering uses name and type only, and equality uses all four fields.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.vardescs;

import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

/**
 * Describes a variable 
 * eg. 
 * <br><code>a</code> described with {name : a, kind : primitive, type : primitive_int, sig : ""}
 * <br><code>b.bb</code> described with
 * <br>[
 * <br>  {name : b, kind : object, type : com.ellelia.b, sig : ""},
 * <br>  {name : bb, kind : primitive, type : primitive_int, sig : "" }
 * <br>]
 * */
public class VariableDescription implements IJSONWritable, Comparable<VariableDescription> {

   protected String _sName;
   protected String _sSig;
   protected String _sKind;
   protected String _sType;

   /**
    * Each field keeps the value returned by the global string pool rather than the argument as
    * passed.
    */
   public VariableDescription(String sName, String sKind, String sType, String signature) {
      _sName = GlobalObjectPools.INSTANCE.strings().get(sName);
      _sKind = GlobalObjectPools.INSTANCE.strings().get(sKind);
      _sType = GlobalObjectPools.INSTANCE.strings().get(sType);
      _sSig = GlobalObjectPools.INSTANCE.strings().get(signature);
   }

   @Override
   public void write(String sIndent, Writer writer, int arrayElementId) throws IOException {
      // Fields go out as name, sig, kind and type, one per line at the next indent level, with a
      // comma after every field but the last.
      writeStartObj(sIndent, writer);

      String sNextIndent = UPreconditionJSONWriter.getNextIndent(sIndent);

      writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("name", _sName) + ",\n");
      writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("sig", _sSig) + ",\n");
      writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("kind", _sKind) + ",\n");
      writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("type", _sType));

      writeEndObj(sIndent, writer);
   }

   @Override
   public int compareTo(VariableDescription o) {
      String sThisKey = getCompareKey();
      String sOtherKey = o.getCompareKey();
      return sThisKey.compareTo(sOtherKey);
   }

   /**
    * The key joins name and type with ' | ', e.g. name a and type primitive_int give 'a |
    * primitive_int'; descriptions that differ only in kind or signature compare as 0.
    */
   protected String getCompareKey() {
      return (_sName + " | " + _sType);
   }

   @Override
   public int hashCode() {
      // The signature is left out of the hash even though equals checks it; this stays consistent
      // because equal objects still agree on name, kind and type.
      return Objects.hash(_sName, _sKind, _sType);
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof VariableDescription))
         return false;
      VariableDescription other = (VariableDescription) obj;
      return _sName.equals(other._sName) && _sKind.equals(other._sKind)
            && _sType.equals(other._sType) && _sSig.equals(other._sSig);
   }

}
