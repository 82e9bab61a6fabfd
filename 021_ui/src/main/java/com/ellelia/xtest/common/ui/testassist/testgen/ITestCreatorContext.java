package com.ellelia.xtest.common.ui.testassist.testgen;

import com.ellelia.xtest.common.ui.testassist.model.IModelGeneralType;
import com.ellelia.xtest.common.ui.testassist.model.IModelUnit;
import com.ellelia.xtest.common.ui.testassist.model.ModelException;

/**
 * Context of test creator.
 */
public interface ITestCreatorContext {

  /**
   * Adding import of <code>qualifiedClassName</code> to test sources.
   * @param qualifiedClassName adding class
   */
  public void addImport( String qualifiedClassName );

  /**
   * Returns type name for <code>type</code>.
   * @param type input type
   * @return calculated type name
   */
  public String getTypeName( IModelGeneralType type ) throws ModelException;


  /**
   * Returns type name for <code>type</code>.
   * @param type input unit
   * @return calculated type name
   */
  public String getTypeName( IModelUnit type ) throws ModelException;
}
