package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * {@link Class}-literal.<br>
 * Example:<br>
 * <code> Integer.class </code>
 */
public class ClassConstant extends Constant {

   private static final long serialVersionUID = 1L;

   /**
    * Key under which the qualified class name is read and written.
    */
   private static final String _VALUE = "value"; //$NON-NLS-1$

   //##########################################################################
   // Creation
   //##########################################################################

   /**
    * Reads this element.
    *
    * @param reader_p The reader providing the data.
    * @throws Exception If reading this element did not work.
    */
   public ClassConstant( ICfgReadProcessor reader_p ) throws Exception {
      // The qualified name is read under the same key that processExpression writes it with, so
      // the two must keep using _VALUE for a written element to read back.
      super( reader_p, reader_p.readString( _VALUE ) );
   }

   /**
    * Creates a new instance of this named ClassConstant.
    *
    * @param type_p descriptor.
    * @param sQualifiedName_p fullClassName as value.
    */
   public ClassConstant( IModelGeneralType type_p, String sQualifiedName_p ) {
      super( type_p, sQualifiedName_p );
   }

   //##########################################################################
   // Implementation of super
   //##########################################################################

   @Override
   protected Constant createNamed() {
      // A class literal has no named form, so asking this constant for one always fails instead of
      // returning a copy.
      throw new UnsupportedOperationException();
   }

   @Override
   public void accept( IExpressionVisitor visitor ) {
      // The visitors have no method for class literals, so they are not visited.
   }

   @Override
   public void processExpression( ICfgProcessor writer_p ) {
      super.processExpression( writer_p );
      // The name is written after the superclass data, which suits a reader that reads the
      // superclass part before the value; the cast assumes the value object is the String passed
      // at construction.
      writer_p.processString( (String)getValueObject(), _VALUE );
   }

}
