/*
 * Read-only form of a multi-variable definition, built either by copying another
 * IMultiDefinitionCfe or empty and then filled by readControlFlowElement. The defined lvalues are
 * written and read under the same "definedVars" key after the base fields. After the no-argument
 * constructor, getId and getDefinedVariables depend on that read having set the lvalues.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IMultiDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Multiple variables definition
 */
public class ROMultiDefinition extends ROAbstractDefinition implements IMultiDefinitionCfe {

  private static final long serialVersionUID = 1L;
  
  private ILValue[] _lvalues = null;
  
  private static final String _DEFINED_VARIABLES = "definedVars";
  
  public ROMultiDefinition(){}
  
  @Override
  public void readControlFlowElement(ICfgReadProcessor reader) {
    // Base fields are read first, in the same order that processControlFlowElement writes them.
    super.readControlFlowElement(reader);
    _lvalues = reader.readExpressionArray(_DEFINED_VARIABLES, ILValue.class);  
  }

  ROMultiDefinition(IMultiDefinitionCfe elem) {
    super(elem, elem);
    _lvalues = elem.getDefinedVariables();
  }

  @Override
  public void accept(ICfgElementVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public void accept(IPathElementVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public int getId() {
    // The expression id is combined with each lvalue id by XOR, so the lvalue order does not
    // matter; for example, 6, 3 and 5 give 6^3^5 = 0.
    int result = getDefiningExpression().getId();
    
    for(int i=0; i<_lvalues.length; ++i){
      result ^= _lvalues[i].getId();
    }
    
    return result;
  }
  
  @Override
  public ILValue[] getDefinedVariables() {
    return _lvalues;
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // No thrown types are reported, whatever the expression.
    return IModelGeneralType.EMPTY;
  }
  
  @Override
  public void processControlFlowElement(ICfgProcessor writer)
  {
    super.processControlFlowElement(writer);

    writer.processExprArray(_lvalues, _DEFINED_VARIABLES);    
  }
}
