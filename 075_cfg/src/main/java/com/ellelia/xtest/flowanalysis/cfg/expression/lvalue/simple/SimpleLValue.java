package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Simple lvalue is lvalue which does not store other lvalues,
 * and usually cannot be further expanded during analysis.
 */
public abstract class SimpleLValue extends LValue implements ISimpleLValue {

  /** Records version. */
  private static final long  serialVersionUID = -9183272682986157508L;

  /**
   * The type is kept as a model identifier rather than the model itself, so it can be written by
   * processExpression and read back under the same key.
   */
  private IModelId<IModelGeneralType> _type;

  /** Records key for type record. */
  private static final String _TYPE = "type";

  /**
   * Reads the type under the "type" key; it must match the key processExpression writes.
   */
  public SimpleLValue( ICfgReadProcessor reader ) {
    _type = reader.readModel( _TYPE );
  }

  protected SimpleLValue( IModelGeneralType type ) {
    _type = ModelIdFactory.getModelIdentifier( type );
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.IValueExpression#getType()
   */
  @Override
  public IModelGeneralType getType() {
    // Resolves the identifier back to a model on every call, so the stored identifier must never
    // be null.
    return _type.getModel();
  }

  /**
   * Sets type.
   * @param type type of the expression.
   */
  protected final void setType( IModelGeneralType type ) {
    _type = ModelIdFactory.getModelIdentifier( type );
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue#visitParentLValues(com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor)
   */
  @Override
  public void visitParentLValues( ILValueVisitor visitor ) {
    // nothing to do: simple lvalue has no parent lvalues
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue#processExpression(com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor)
   */
  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Subclasses call this first and then append their own records, so the reading constructors
    // must read in the same order.
    writer.processModelId( _type, _TYPE );
  }

}
