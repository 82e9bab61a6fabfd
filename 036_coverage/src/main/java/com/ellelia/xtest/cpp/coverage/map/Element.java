package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Base for every mapped item with a source position; subclasses add their own fields to the dump
 * through debugDump0().
 */
public class Element
{
   protected SourceRange /* @non_null */ _range;
   
   /**
    * Constructs new Element object and assigns a position on the source code (range) to it.
    * @param Range position of this element on the source code.
    */
   public Element(SourceRange /* @non_null */Range)
   {
      _range = Range;
   }
   
   /**
    * Returns the SourceRange object which describes position of this Element
    * on the source code.
    */
   public /* @non_null */ SourceRange getRange()
   {
      return _range;
   }
   
   /**
    * Returns true if this element's position on the source code is identical, or earlier (preORD or postORD)
    * than given element. 
    * 
    * @param other Element to compare with this instance.
    */
   public boolean earlierThanOrSameTo(Element /* @non_null */ other)
   {
      // compareRange returns 1 for earlier and 0 for the same place, so both count here.
      int _cmp = compareRange(other);
      return _cmp == 1 || _cmp == 0;
   }
   
   /**
    * Returns true if this element's position on the source code is later than given element.
    *
    * @param other Element to compare with this instance.
    */
   public boolean laterThan(Element /* @non_null */ other)
   {
      return compareRange(other) == 2;
   }
   
   /**
    * Compares the position on the source code of this element to the given element.
    * @param other the element being compared.
    * @return 0 if both elements are in the same place,
    * 1 if this Element is placed on the source code before given element,
    * 2 if this element is placed after given element.
    */
   private int compareRange(Element /* @non_null */ other)
   {
      // Relies on SourceRange.compare returning 0, 1 or 2; any other result makes both
      // earlierThanOrSameTo() and laterThan() false.
      return _range.compare(other._range);
   }
   
   /**
    * Writes debug dump of this element to given output stream.
    */
   public void debugDump( Writer out, final int indentLevel ) throws IOException
   {
      writeIndent(out, indentLevel);
      
      // Every dump starts with the range on its own line, before subclass details.
      out.write(_range + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      
      debugDump0(out, indentLevel);
   }
   
   protected void debugDump0( Writer out, final int indentLevel ) throws IOException
   {
   }
   
   /**
    * Writes one tab per level, so level 3 gives three tabs; a negative level throws when the array
    * is made.
    */
   protected static void writeIndent( Writer out, final int indentLevel ) throws IOException
   {
      char[] buf = new char[indentLevel];
      Arrays.fill(buf, '\t');
      out.write(buf);
   }
}
