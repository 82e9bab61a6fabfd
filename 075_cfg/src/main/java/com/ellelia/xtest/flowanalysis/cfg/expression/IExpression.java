package com.ellelia.xtest.flowanalysis.cfg.expression;

import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.id.IIdentifiable;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;

/**
 * @see IElement
 * @see ILValue
 * @see IValue
 */
public interface IExpression extends IIdentifiable {

   /**
    * Returns values put in this expression.
    * 
    * @return sub-expressions
    */
   ISimpleExpression[] getValues();

   /**
    * Accepts visitor for CFG elements.
    * 
    * @param visitor visitor instance
    */
   void accept( IExpressionVisitor visitor );

   /**
    * Processes expression according to specific processor.
    * 
    * @param processor CFG processor instance
    */
   void processExpression( ICfgProcessor processor );

}
