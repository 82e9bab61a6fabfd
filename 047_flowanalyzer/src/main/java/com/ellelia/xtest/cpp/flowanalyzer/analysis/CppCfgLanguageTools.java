package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.flowanalysis.CfgLanguageTools;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Graph tools of C/C++: a variable of static storage starts as zero (a null pointer for pointers
 * and arrays), and the guards of the initialization of static local variables are recognized.
 */
public class CppCfgLanguageTools extends CfgLanguageTools {

  private static final IDefaultValuesFactory _DEFAULT_VALUES_FACTORY = new IDefaultValuesFactory() {
    @Override
    public Value getDefaultValue( IModelGeneralType type ) {
      // An array defaults like a pointer to its element: for int[4] the default is the zero of
      // int*, a null pointer.
      if( type.isArray() ) {
        type = type.getComponentType().getPointerType();
      }
      return UConstant.getZero( type );
    }
  };

  @Override
  public IDefaultValuesFactory getDefaultValuesFactory() {
    return _DEFAULT_VALUES_FACTORY;
  }

  @Override
  public boolean isGuardDefinition( IControlFlowElement cfe ) {
    // Only a single definition whose variable is a static initialization guard counts; all other
    // elements are ordinary.
    return cfe instanceof ISingleDefinition
           && ((ISingleDefinition)cfe).getDefinedVariable() instanceof StaticVariableInitializationGuard;
  }
}
