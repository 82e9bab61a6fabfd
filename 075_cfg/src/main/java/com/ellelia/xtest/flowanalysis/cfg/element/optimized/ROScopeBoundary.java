/*
 * Shared base for the read-only elements that mark a boundary of a variable visibility scope. Each
 * carries one VariableVisibilityScope beside an empty main accessed-value list, throws nothing and
 * reports itself as its CFG element. The scope is first copied from the source in the constructor
 * and is then swapped in initialize for the storage's optimized scope. It is written and read
 * under the "scope" key after the base element data.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBoundary;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

abstract class ROScopeBoundary extends ROSimpleFlowElement implements IScopeBoundary {

  private static final long serialVersionUID = -6409436952551659396L;

  private VariableVisibilityScope _scope = null;
  /**
   * Default constructor used for serialization mechanism.
   */
  protected ROScopeBoundary() {
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.ICfgElement#readControlFlowElement(com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor)
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor aReader ) {
    super.readControlFlowElement( aReader );
    // Runs after the base read, matching processControlFlowElement, which writes the scope after
    // the base data; the scope read here is kept without any storage lookup.
    _scope = aReader.readScope( _SCOPE );
  }

  /**
   * Copy constructor. Constructs a scope boundary element from source element.
   * 
   * @param aSrc A IReadOnlyCfgElement to be copied.
   */
  ROScopeBoundary( IScopeBoundary aSrc ) {
    super( aSrc, USimpleExpression.EMPTY );
    // This is still the source's own scope: getScope returns it unconverted until initialize has
    // replaced it.
    _scope = aSrc.getScope();
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IScopeBoundary#getScope()
   */
  @Override
  public final VariableVisibilityScope getScope() {
    return _scope;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IReadOnlyCfgElement#getCfgElement()
   */
  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#initialize(com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage,
   * com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement)
   */
  @Override
  public void initialize( IFAElementsStorage aStorage,
                          IControlFlowElement aSrc ) {
    // Converts the scope held since construction into the storage's optimized counterpart before
    // the base initialization runs.
    _scope = aStorage.getOptimizedScope( _scope );
    super.initialize( aStorage, aSrc );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#getThrownTypes()
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

  private static final String _SCOPE = "scope";

  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    writer.processScope( _scope, _SCOPE );
  }

}
