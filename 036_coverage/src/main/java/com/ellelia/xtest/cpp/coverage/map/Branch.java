package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.io.IOException;
import java.io.Writer;

/**
 * 
 * Branch (decision "conclusion") - phony block caused by (optimized) decision. 
 * Has link to decision and his result (true or false) block.                             
 *
 */
public class Branch 
{
   /**
    * Both ids are kept as plain numbers; nothing here checks that the decision or block exists.
    */
   private final int _decisionId;
   private final int _resultBlockId;

   public Branch(int decisionId, int resultBlockId)
   {
      _decisionId = decisionId;
      _resultBlockId = resultBlockId;
   }
   
   public int getDecisionId()
   {
      return _decisionId;
   }
   
   public int getResultBlockId()
   {
      return _resultBlockId;
   }
   
   /**
    * Takes no source range, since a branch is not an Element; only the two ids are written, each
    * on its own line.
    */
   protected void debugDump( Writer out, int indentLevel ) throws IOException
   {
      Element.writeIndent(out, indentLevel);
      out.write("DecisionId: " + _decisionId + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      Element.writeIndent(out, indentLevel);
      out.write("ResultBlockId: " + _resultBlockId + ICoverageConsts.DEBUG_LINE_SEPARATOR);
   }
}
