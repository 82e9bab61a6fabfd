package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Deallocation of an object.
 */
public class Deallocation extends SimpleFlowElement implements IDeallocation {
  private static final long serialVersionUID = -6057295077768266955L;

  private final ITyped _deallocatedObject;

  /**
   * Creates new deallocation.
   * 
   * @param deallocatedObject - deallocated object
   * @param bArray - determines whether the element is deallocation array
   * @param elementLocation - source location of this element or <code>null</code> for implicit statement
   * @param containingBlock - changeable block containing this element 
   */
  public Deallocation( ITyped deallocatedObject, boolean bArray, SourceLocation elementLocation, ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );

    _deallocatedObject = deallocatedObject;

    // bit 8 marks array deallocation
    if( bArray ) {
      // Bit value 8 marks array deallocation; other flag bits are kept.
      setFlags( getFlags() | UCfeFlags.DEALLOCATION_ARRAY );
    }
  }

  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  final public ITyped getDeallocatedObject() {
    return _deallocatedObject;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    // Accessed values come only from the deallocated object.
    return _deallocatedObject.getValues();
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    // Deallocation is its own CFG element.
    return this;
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
}
