/*
 * Holds one decision of a function's coverage map: its id, the id of its TRUE branch block (the
 * FALSE one is derived from it), its condition count and an optimized flag, plus an optional tree
 * of DecisionStructure nodes attached after construction. The debug dump prints the basic fields
 * and then, only if a structure tree is attached, prints that tree and a truth table. The table is
 * built by UTruthTable: compute, reduce, then dump.
 */
package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;
import com.ellelia.xtest.cpp.coverage.Logger;

import java.io.IOException;
import java.io.Writer;

public class Decision extends Element
{
   /**
    * Identification number of this decision in all decision which belong to function.
    */
   private final int _id;
   /**
    * Identification number of the block created by 'TRUE' branch (decision conclusion).
    */
   private final int _trueBranchId;
   /**
    * Total number of conditions contained in decision.
    */
   private final int _conditionsNo;
   
   private final boolean _optymalizedDecision;
   
   /**
    * Stays null until setDecisionStructureRoot is called; debugDump0 then writes a NOT-PRESENT
    * marker and skips the tree and truth table.
    */
   private DecisionStructure _decisionStructureRoot = null;
   
   public Decision( final int id, final int trueBranchId, final int conditionsNo, final boolean optymalizedDecision, SourceRange range)
   {
      super(range);
      _id = id;
      _trueBranchId = trueBranchId;
      _conditionsNo = conditionsNo;
      _optymalizedDecision = optymalizedDecision;
   }
   
   public int getId()
   {
      return _id;
   }
   
   public int getTrueBranchId()
   {
      return _trueBranchId;
   }
   
   /**
    * The FALSE branch block always directly follows the TRUE one, so trueBranchId 7 gives 8. A
    * TRUE id of 0 yields 0 instead of 1.
    */
   public int getFalseBranchId()
   {
      return ( _trueBranchId != 0 ) ? (_trueBranchId + 1) : 0;
   } 
   
   public boolean isOptymalizedDecision()
   {
      return _optymalizedDecision;
   }

   public int getConditionsNo()
   {
      return _conditionsNo;
   }
   
   public void setDecisionStructureRoot(DecisionStructure decisionStructure) {
   	_decisionStructureRoot = decisionStructure;
   }
   
   public DecisionStructure getDecisionStructureRoot() {
   	return _decisionStructureRoot;
   }
   
   @Override
   protected void debugDump0( Writer out, int indentLevel ) throws IOException
   {
      writeIndent(out, indentLevel);
      out.write("TrueBranchId: " + _trueBranchId + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      writeIndent(out, indentLevel);
      out.write("ConditionsNo: " + _conditionsNo + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      writeIndent(out, indentLevel);
      out.write("OptimizedDecision: " + _optymalizedDecision + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      
      // This indent serves whichever header line follows, "DecisionStructure:" or the NOT-PRESENT
      // line.
      writeIndent(out, indentLevel);
      if (_decisionStructureRoot != null) {
         out.write("DecisionStructure:" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
         dumpTree(out, _decisionStructureRoot, indentLevel, 0);
         
         writeIndent(out, indentLevel);
         out.write("Truth table:" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
         // The limit is checked before any table is computed. Over the limit, a warning is logged
         // and a placeholder line is written instead of the table.
         if(UTruthTable.exceedsTruthTableConditionsLimit(getConditionsNo())) {
            Logger.getLogger().warn("Cannot compute truth table. " + getConditionsNo()
               + " conditions in decision " + getId() + " exceeds the limit of " + UTruthTable.CONDITIONS_LIMIT
               + " conditions.");
            writeIndent(out, indentLevel);
            out.write("<EXCEEDS_CONDITIONS_LIMIT>" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
         }   
         else {
            // A TruthTableException is caught so the rest of the dump still completes, leaving an
            // ERROR line in the output and the cause in the log.
            try {
               UTruthTable.dumpTruthTable(out,
                  UTruthTable.reduceTruthTable(UTruthTable.computeTruthTable(this)), indentLevel+1);
            } catch (UTruthTable.TruthTableException e) {
               writeIndent(out, indentLevel);
               out.write("<ERROR>" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
               Logger.getLogger().error("Decision truth table calculation error (decision id: " + _id + ")!", e);
            }
         }
      }
      else {
         out.write("DecisionStructure: <NOT-PRESENT>" + ICoverageConsts.DEBUG_LINE_SEPARATOR);            	
      }
   }
   
   /**
    * Pre-order recursive walk: each node is printed before its children, one " |" per tree depth
    * after the normal indent. A node at depth 2 prints as " | |--> " followed by its toString.
    */
   private static void dumpTree(Writer out, DecisionStructure node, int indentLevel, int treeIndentLevel) throws IOException {
   	if (node == null) {
   		return;
   	}
   	
   	writeIndent(out, indentLevel);
   	for (int i = 0; i < treeIndentLevel; i++) {
   		out.write(" |");
   	}
   	out.write( "--> " + node + ICoverageConsts.DEBUG_LINE_SEPARATOR);
   	
   	// A null child list marks a leaf, because DecisionStructure only creates the list on the first
   	// addChild.
   	if (node.getChildren() == null)
   		return;
   	
   	treeIndentLevel++;
   	for (DecisionStructure el : node.getChildren()) {
   		dumpTree(out, el, indentLevel, treeIndentLevel);
   	}
   }
}
