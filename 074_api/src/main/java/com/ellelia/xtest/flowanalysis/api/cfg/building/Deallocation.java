/*
 * Control-flow step that releases the memory of one object. It is flagged when an array form is
 * released, exposes the object's values as accessed values and declares no thrown types.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDeallocation;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * A class representing a call to memory release operator applied to an object.
 */
public class Deallocation extends SimpleFlowElement implements IDeallocation {

  private static final long serialVersionUID = -6057295077768266955L;

  /**
   * Set once at construction; its values are what this step reads.
   */
  private final ITyped _deallocatedObject;

  protected Deallocation( ITyped deallocatedObject, //
                          boolean bArray, //
                          SourceLocation elementLocation, //
                          ChangeableBlock containingBlock ) {
    super(elementLocation, containingBlock);
    _deallocatedObject = deallocatedObject;
    // ORs the array flag into the current flags so flags set by the superclass are kept.
    if ( bArray ) {
      // marks an array deallocation
      setFlags(getFlags() | UCfeFlags.DEALLOCATION_ARRAY);
    }
  }

  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit(this);
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit(this);
  }

  @Override
  public final ITyped getDeallocatedObject() {
    return _deallocatedObject;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    // The only values read are those of the released object.
    return _deallocatedObject.getValues();
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    // This element cannot be asked for its CFG element; the call always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // Release is modelled as throwing nothing.
    return IModelGeneralType.EMPTY;
  }

}
