package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.io.IOException;
import java.io.Writer;

/**
 * One simple condition inside a decision, located by decision id, local id and the previous
 * condition in evaluation order.
 */
public class Condition extends Element
{
   /**
    * Identification number of decision which this condition belongs to.
    */
   private final int _decisionId;
   /**
    * Local (inside decision) identification number of this condition.
    * Numbering is done starting with 0 from the last condition
    * (which is evaluated first according to L2R rule).
    * Example: decision consisting of 3 conditions: a,b,c (evaluated in that order) 
    * decision text ((c && b) || a) has following local identifiers: a ->2, b -> 1, c ->0
    * a || b ->1, b ->0
    */
   private final int _localId;
   
   /**
    * Identification number of previous condition (in the order of evaluation).
    */
   private final int _prevId;
   
   /**
    * Binary mask of bit flags.
    */
   private final int _flags;
   
   /**
    * bit flags:
    */
   private static final int _FALSE_ENDS_DECISION_WITH_FALSE_FLAG  = 1 << 0;
   /**
    * Each "ends decision" flag tells whether a given outcome of this condition settles the whole
    * decision and with which value; several bits may be set together.
    */
   private static final int _FALSE_ENDS_DECISION_WITH_TRUE_FLAG   = 1 << 1;
   private static final int _TRUE_ENDS_DECISION_WITH_FALSE_FLAG   = 1 << 2;
   private static final int _TRUE_ENDS_DECISION_WITH_TRUE_FLAG    = 1 << 3;
	/**
	 * Two further bits, read by isOptymalizedMcdcFalse() and isOptymalizedMcdcTrue(); the first
	 * four stay independent of them.
	 */
	private static final int _OPTYMALIZED_MCDC_FALSE_FLAG		    = 1 << 4;
	private static final int _OPTYMALIZED_MCDC_TRUE_FLAG	       = 1 << 5;

   public Condition( final int decisionId, final int localId, final int prevId, final int flags, SourceRange range )
   {
      super(range);
      _decisionId = decisionId;
      _localId = localId;
      _prevId = prevId;
      _flags = flags;
   }


   public int getDecisionId()
   {
      return _decisionId;
   }

   public int getLocalId()
   {
      return _localId;
   }
   
   public int getPrevId()
   {
      return _prevId;
   }
   
   public boolean getFalseEndsDecisionWithFalse()
   {
      return (_flags & _FALSE_ENDS_DECISION_WITH_FALSE_FLAG) != 0;
   }
   public boolean getFalseEndsDecisionWithTrue()
   {
      return (_flags & _FALSE_ENDS_DECISION_WITH_TRUE_FLAG ) != 0;
   }
   public boolean getTrueEndsDecisionWithFalse()
   {
      return (_flags & _TRUE_ENDS_DECISION_WITH_FALSE_FLAG) != 0;
   }
   public boolean getTrueEndsDecisionWithTrue()
   {
      return (_flags & _TRUE_ENDS_DECISION_WITH_TRUE_FLAG) != 0;
   }
	public boolean isOptymalizedMcdcFalse() {
	   return (_flags & _OPTYMALIZED_MCDC_FALSE_FLAG) != 0;
   }
	public boolean isOptymalizedMcdcTrue() {
	   return (_flags & _OPTYMALIZED_MCDC_TRUE_FLAG) != 0;
   }


   /**
    * Only the decision and local ids are written; the previous id and flags are left out of the
    * dump.
    */
   @Override
   protected void debugDump0( Writer out, int indentLevel ) throws IOException
   {
      writeIndent(out, indentLevel);
      out.write("DecisionId: " + _decisionId + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      writeIndent(out, indentLevel);
      out.write("LocalId: " + _localId + ICoverageConsts.DEBUG_LINE_SEPARATOR);
   }
}
