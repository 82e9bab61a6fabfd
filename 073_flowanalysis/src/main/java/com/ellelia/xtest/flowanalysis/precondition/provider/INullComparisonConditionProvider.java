package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.precondition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.IArgument;

import java.util.List;

/**
 * Interface for getting NULL conditions for different language.
 * 
 */
public interface INullComparisonConditionProvider {
  
  /**
   * Create set of conditions for given definition. Each condition compares
   * a value that can cause a null pointer exception with NULL.
   * @param definition - definition of some value.
   * @param methodStack - call stack, needed for creating argument for variable. 
   * @return list of conditions
   */
  public List<Condition> createNPEProtectionConditions( ISingleDefinition definition, MethodCallArgumentStack methodStack);
  
  /**
   * Gives one IArgument which represents object conforming to NULL.
   * @return argument representing NULL
   */
  public IArgument getNullReferenceArgument();

}
