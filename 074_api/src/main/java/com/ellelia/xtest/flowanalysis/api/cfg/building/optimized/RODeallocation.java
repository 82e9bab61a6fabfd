/*
 * Read-only control flow element for a deallocation. The copy constructor stores the source's
 * deallocated object as the single accessed value of the superclass, and getDeallocatedObject
 * reads it back from index 0 with a cast to ITyped. Both visitor kinds are dispatched to their
 * matching visit overload, the element serves as its own CFG element, and it declares no thrown
 * types.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDeallocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

public class RODeallocation extends ROSimpleFlowElement implements IDeallocation {
  private static final long serialVersionUID = 1L;

  /**
   * Required during deserialization.
   */
  public RODeallocation() {}

  /**
   * Copy Constructor.
   */
  RODeallocation( final IDeallocation source ) {
    super( source, new ISimpleExpression[] { source.getDeallocatedObject() } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ITyped getDeallocatedObject() {
    // The cast holds because the copy constructor stored the source's ITyped deallocated object as
    // the first and only accessed value.
    return (ITyped)getAccessedValues()[ 0 ];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
}
