package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.io.IOException;
import java.io.Writer;

/**
 * A Call (to some function) in source code.
 */
public class Call extends Element
{
   
   /**
    * Unique id of the function this call refers to
    */
   private final int _uid;

   /**
    * The uid names the called function, not this call's own key, which is the id used when the
    * call is added to a Function.
    */
   public Call(int uid, SourceRange range)
   {
      super(range);
      _uid = uid;
   }

   public int getUid()
   {
      return _uid;
   }   

   @Override
   protected void debugDump0( Writer out, int indentLevel ) throws IOException
   {
      writeIndent(out, indentLevel);
      out.write("Uid: " + _uid + ICoverageConsts.DEBUG_LINE_SEPARATOR);
   }
}
