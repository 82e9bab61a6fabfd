package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.io.IOException;
import java.io.Writer;

/**
 * 
 * Describes the position of array containing coverage data of given type (e.g. list of 
 * bits for tracking coverage of Blocks) in memory map.                                    
 *         
 * All fields are final.
 *
 */
public class FastCoverageTabElement
{
   /**
    * Type of coverage data stored in memory.
    */
   private final int _coverageType;
   
   /**
    * Byte offset of data table this elements describes in whole memory map.
    */
   private final int _offset;
   
   /**
    * Byte size of this array.
    */
   private final int _size;
   
   /**
    * Function coverage.
    */
   public static final int FUNCTION_COVERAGE = 1;
   
   /**
    * Statement coverage.
    */
   public static final int STATEMENT_COVERAGE = 2;
   
   /**
    * Line coverage.
    */
   public static final int LINE_COVERAGE = 3;
   
   /**
    * Block coverage.
    */
   public static final int BLOCK_COVERAGE = 4;
   
   /**
    * Path coverage.
    */
   public static final int PATH_COVERAGE = 5;
   
   /**
    * Decision coverage.
    */
   public static final int DECISION_COVERAGE = 6;
   
   /**
    * Simple condition coverage.
    */
   public static final int SIMPLE_CONDITION_COVERAGE = 7;
   
   /**
    * MCDC coverage.
    */
   public static final int MCDC_COVERAGE = 8;
   
   /**
    * Calls coverage.
    */
   public static final int CALL_COVERAGE = 9;

   /**
    * Offset and size are stored as given; no check ties them to the memory map or to the coverage
    * type constants.
    */
   public FastCoverageTabElement(final int coverageType, final int offset, final int size)
   {
      _coverageType = coverageType;
      _offset = offset;
      _size = size;
   }
   
   /**
    * @return The type of coverage data that this element contains.
    */
   public final int getCoverageType()
   {
      return _coverageType;
   }
   
   /**
    * Returns byte offset of the beginning of data range described by this element.
    */
   public final int getOffset()
   {
      return _offset;
   }
   
   /**
    * Returns byte size of the data range described by this element.
    */
   public final int getSize()
   {
      return _size;
   }
   
   /**
    * Prints type, offset and size on one line, e.g. "CoverageType: 4, Offset: 16, Size: 8".
    */
   protected void debugDump( Writer out, final int indentLevel ) throws IOException
   {
      Element.writeIndent(out, indentLevel);
      out.write("CoverageType: " + _coverageType);
      out.write(", Offset: " + _offset);
      out.write(", Size: " + _size + ICoverageConsts.DEBUG_LINE_SEPARATOR);
   }
}
