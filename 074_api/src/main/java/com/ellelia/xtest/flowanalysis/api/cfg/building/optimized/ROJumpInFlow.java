/*
 * Read-only jump-in-flow element that accesses no values, because its copy constructor passes an
 * empty expression array to the superclass. It dispatches to both visitor kinds, serves as its own
 * CFG element, declares no thrown types and reports a fixed id.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * The jumpInFlow is a virtual CFG element.
 */
public class ROJumpInFlow extends ROSimpleFlowElement implements IJumpInFlow {
  private static final long serialVersionUID = 1L;

   /**
    * Required during deserialization.
    */
   public ROJumpInFlow(){}

   /**
    * Copy Constructor.
    */
   ROJumpInFlow( IJumpInFlow source ){
      super( source, USimpleExpression.EMPTY );
   }

   /**
    * {@inheritDoc}
    */
   public void accept(ICfgElementVisitor visitor) {
     visitor.visit(this);
   }

   /**
    * {@inheritDoc}
    */
   public void accept(IPathElementVisitor visitor) {
     visitor.visit(this);
   }

   @Override
   public int getId() {
     // A constant, so every jump-in-flow element has the same id, wherever it sits in the graph.
     return 4;
   }

   /**
    * {@inheritDoc}
    */
   public final IControlFlowElement getCfgElement() {
      return this;
   }

   /**
    * {@inheritDoc}
    */
   public IModelGeneralType[] getThrownTypes(){
      return IModelGeneralType.EMPTY;
   }
}
