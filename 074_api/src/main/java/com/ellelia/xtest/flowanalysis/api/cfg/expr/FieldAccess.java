/*
 * An assignable location naming a field of a parent location. Instances are handed out by the
 * parent's getFieldAccess, which both the static factory and readResolve call, so a deserialized
 * access is replaced by whatever the parent returns. The field is kept as a model identifier and
 * resolved on each use. The parent is written and read as an expression under its own key, and
 * setParent can change it.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Expression that represents field access.
 */
public final class FieldAccess extends LValue {

  private static final long serialVersionUID = 1L;

  /**
   * Mutable through setParent; toString, readResolve and visitParentLValues use whichever parent
   * is current.
   */
  private ILValue _parent;
  private final IModelId<IModelField> _field;

  /**
   * Restores an object from CT data
   */
  public FieldAccess( ICfgReadProcessor reader ) {
    _parent = (ILValue)reader.readExpression( _PARENT );
    _field = reader.readModel( _FIELD );
  }

  FieldAccess( IModelField field, ILValue parent ) {
    _parent = parent;
    _field = ModelIdFactory.getModelIdentifier( field );
  }

  public ILValue getParent() {
    return _parent;
  }

  public void setParent( ILValue parent ) {
    _parent = parent;
  }

  @Override
  public void visitParentLValues( ILValueVisitor visitor ) {
    // Visits the parent's own chain of locations, not this access.
    getParent().visitAllLValues( visitor );
  }

  public IModelField getField() {
    return _field.getModel();
  }

  @Override
  public String toString() {
    return _parent.toString() + '.' + _field.getModel().getName();
  }

  @Override
  public int getId() {
    // Combines the inherited id with the hash of the field name, so accesses to fields with the
    // same name differ only through the inherited part.
    return super.getId() ^ _field.getModel().getName().hashCode();
  }

  @Override
  public IModelGeneralType getType() {
    return _field.getModel().getGeneralType();
  }

  /**
   * Return field access of field in object represented by <code>parent</code>
   */
  public static FieldAccess getInstanceFieldAccess( IModelField field, ILValue parent ) {
    return parent.getFieldAccess( field );
  }

  protected Object readResolve() {
    // Hands back the access the parent gives out for this field.
    return _parent.getFieldAccess( _field.getModel() );
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {
    writer.processExpr( _parent, _PARENT );
    writer.processModelId( _field, _FIELD );
  }

  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }

  private static final String _PARENT = "parent";
  private static final String _FIELD = "field";
}
