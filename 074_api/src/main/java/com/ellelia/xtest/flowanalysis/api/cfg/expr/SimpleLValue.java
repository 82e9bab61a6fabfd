package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Represents abstract predecessor of simple memory location's objects.
 * These expressions store data type of accessed memory.
 */
public abstract class SimpleLValue extends LValue implements ISimpleLValue {

  /**
   * Constructor used for deserialization.
   * 
   * @param reader Reader to obtain serialized values
   */
  public SimpleLValue(final ICfgReadProcessor reader) {
    // Only the type identifier is read here. Subclasses read their own fields afterwards, in the
    // same order the writer used.
    _type = reader.readModel(_TYPE);
  }

  /**
   * Construct instance with specified type.
   * 
   * @param type The stored data type.
   */
  protected SimpleLValue(final IModelGeneralType type) {
    // The type is kept as a model identifier rather than the model itself, and getType resolves it
    // back on every call.
    _type = ModelIdFactory.getModelIdentifier(type);
  }

  @Override
  public IModelGeneralType getType() {
    return _type.getModel();
  }

  protected final void setType(final IModelGeneralType type) {
    _type = ModelIdFactory.getModelIdentifier(type);
  }

  /**
   * Visit is not possible - there are no parent expressions.
   */
  @Override
  public void visitParentLValues(final ILValueVisitor visitor) {}

  @Override
  public void processExpression(final ICfgProcessor writer) {
    // Only the type is written. Subclasses call this first, which matches the reading constructor
    // running before their own reads.
    writer.processModelId(_type, _TYPE);
  }

  private IModelId<IModelGeneralType> _type;

  private final static String _TYPE = "type";

  private final static long serialVersionUID = -9183272682986157508L;
}
