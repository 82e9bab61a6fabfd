package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.io.IOException;
import java.io.Writer;

/**
 * Node of a function's block graph, tying a source range to an id, a flag mask, an entry count and
 * its outgoing transitions.
 */
public class Block extends Element
{
   /**
    * Identification number of this Block.
    */
   private final int _id;
   
   /**
    * Binary mask of bit flags.
    */
   private final int _flags;
   
   /**
    * Number of entries to this block.
    */
   private final int _entriesNo;
   
   /**
    * Array of identification numbers of blocks that can be reached directly from current block.
    */
   private final int[] _transitions;
   
   /**
    * Each flag takes its own bit, so a block can carry several at once; a new flag needs the next
    * unused power of two, here 128.
    */
   private static final int BLOCK_FLAGS_TRIVIAL = 1;
   private static final int BLOCK_FLAGS_INSIDE_TRY = 2;
   private static final int BLOCK_FLAGS_BEGIN_CATCH = 4;
   private static final int BLOCK_FLAGS_GENERAL_TRY = 8;
   private static final int BLOCK_FLAGS_IMPLICIT_BLOCK = 16;
   private static final int BLOCK_FLAGS_PROLOG_BLOCK = 32;
   private static final int BLOCK_FLAGS_FOR_EACH_CONDITION_BLOCK = 64;
   
   /**
    * The transitions array is kept as given, not copied, so later changes by the caller show
    * through getTransitions() and getExitsNo().
    */
   public Block(int id, SourceRange range, int flags, int entriesNo, int[] transitions)
   {
      super(range);
      
      _id = id;
      _flags = flags;
      _entriesNo = entriesNo;
      _transitions = transitions;
   }
   
   /**
    * Returns this block's identification number.
    */
   public int getId()
   {
      return _id;
   }
   
   /**
    * Returns the number of entries to this block.
    */
   public int getEntriesNo()
   {
      return _entriesNo;
   }
   
   /**
    * Returns the number of exits from this block.
    */
   public int getExitsNo()
   {
      // One exit per listed transition, so a block with an empty array reports zero exits; a null
      // array throws here.
      return _transitions.length;
   }
   
   /**
    * Returns array of identification numbers of blocks that can be reached directly from this block.
    */
   public int[] getTransitions()
   {
      return _transitions;
   }
   
   public boolean isTrivial()
   {
      return (_flags & BLOCK_FLAGS_TRIVIAL) != 0;
   }
   
   public boolean isInsideTry()
   {
      return (_flags & BLOCK_FLAGS_INSIDE_TRY) != 0;
   }
   
   public boolean isBeginCatch()
   {
      return (_flags & BLOCK_FLAGS_BEGIN_CATCH) != 0;
   }
   
   public boolean isGeneralTry()
   {
      return (_flags & BLOCK_FLAGS_GENERAL_TRY) != 0;
   }
   
   public boolean isImplicitBlock()
   {
      return (_flags & BLOCK_FLAGS_IMPLICIT_BLOCK) != 0;
   }
   
   public boolean isPrologBlock()
   {
      return (_flags & BLOCK_FLAGS_PROLOG_BLOCK) != 0;
   }

   public boolean isForEachConditionBlock()
   {
      return (_flags & BLOCK_FLAGS_FOR_EACH_CONDITION_BLOCK) != 0;
   }
   
   @Override
   protected void debugDump0( Writer out, int indentLevel ) throws IOException
   {
      writeIndent(out, indentLevel);
      out.write("EntriesNo: " + String.valueOf(_entriesNo) + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      writeIndent(out, indentLevel);
      out.write("Transitions: {");
      // Every id is followed by a comma, the last included, so ids 3 and 7 print as "Transitions:
      // {3,7,}".
      for(int i = 0; i < _transitions.length; i++)
      {
         out.write(String.valueOf(_transitions[i]) + ',');
      }
      out.write("}" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
   }
}
