package com.ellelia.xtest.flowanalysis.cfg.expression.value;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.VariableUtils;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;

import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelField;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Mirrors an lvalue access path such as a.b.c as a chain of virtual variables, one per element.
 * Each is linked to its parent and to at most one child.
 */
public final class VirtualVariable extends Value implements ITyped
{
  private static final long serialVersionUID = 1L;

  private ILValue _sourceVariable = null;

  private VirtualVariable _parentVariable = null;

  /**
   * Only one child link is held; attaching another variable below the same parent replaces it.
   */
  private VirtualVariable _childVariable = null;

  private IModelId<IModelGeneralType> _type = null;

  private static final String _SRC_VAR = "srcVar";
  private static final String _PARENT_VAR = "parentVar";
  private static final String _CHILD_VAR = "childVar";
  private static final String _TYPE = "type";

  /**
   * Fields are read under the same keys and in the same order that processExpression writes them.
   */
  public VirtualVariable( ICfgReadProcessor reader )
  {
    _sourceVariable = (ILValue) reader.readExpression( _SRC_VAR );
    _parentVariable = (VirtualVariable) reader.readExpression( _PARENT_VAR );
    _childVariable = (VirtualVariable) reader.readExpression( _CHILD_VAR );
    _type = reader.readModel( _TYPE );
  }

  /**
   * Type is computed automatically
   * 
   * @param sourceVariable
   */
  public VirtualVariable( ILValue sourceVariable )
  {
    // The declared type is taken from the source variable.
    this( sourceVariable, sourceVariable.getType() );
  }

  public VirtualVariable( ILValue sourceVariable, IModelGeneralType type )
  {

    // Only the model identifier is stored; getType resolves the model on each call.
    _type = ModelIdFactory.getModelIdentifier( type );

    _sourceVariable = sourceVariable;

    // Only a field access gets a parent chain; any other source starts a chain of its own.
    if( sourceVariable instanceof FieldAccess ) {
      FieldAccess field = (FieldAccess) sourceVariable;
      ILValue parentOfSourceVariable = field.getParent();

      if( parentOfSourceVariable != null ) {
        // Building the parent recursively for each field-access level gives one virtual variable
        // per path element, linked both ways.
        _parentVariable = new VirtualVariable( parentOfSourceVariable );
        _parentVariable._childVariable = this;
      }
    }
  }

  public ILValue getSourceVariable()
  {
    return _sourceVariable;
  }

  public VirtualVariable getParentVariable()
  {
    return _parentVariable;
  }

  /**
   * @param parentVariable the _parentVariable to set
   */
  public void setParentVariable( VirtualVariable parentVariable )
  {
    // A null parent throws NullPointerException at the back-link assignment.
    _parentVariable = parentVariable;
    // The back link must be set before mergeWithChildren, which walks downward from the parent
    // through _childVariable.
    _parentVariable._childVariable = this;

    // When the new parent is the same object the source was built on, children already refer to it
    // and need no rebuilding.
    if( _parentVariable.getSourceVariable().equals( VariableUtils.getParentVariable( _sourceVariable ) ) ) {
      return;
    }
    mergeWithChildren();
  }

  /**
   * Test if this VirtualVariable has hierarchy equal to parameter {@code abstractVariable}
   * 
   * @param abstractVariable
   * @return true if hierarchies are equal false otherwise
   */
  public boolean hasEqualHierarchy( ILValue abstractVariable )
  {
    // A this reference matches only by equality of the source, with no hierarchy walk.
    if( abstractVariable instanceof ThisReference ) {
      return _sourceVariable.equals( abstractVariable );
    }

    VirtualVariable virtualVariable = this;

    // First trace down to the first differing variable
    while( abstractVariable != null && virtualVariable != null ) {
      ILValue sourceVariable = virtualVariable.getSourceVariable();

      // Check if they can be compared at all - Is class the same and the general type is the same?
      if( sourceVariable.getClass().equals( abstractVariable.getClass() ) && sourceVariable.getType().equals( abstractVariable.getType() ) ) {
        if( (sourceVariable instanceof INamedVariable) && (abstractVariable instanceof INamedVariable) ) {
          if( !((INamedVariable) sourceVariable).getName().equals( ((INamedVariable) abstractVariable).getName() ) ) {
            return false;
          }
        }
        // Array element accesses and temporaries are compared by their printed text, so they match
        // only when they print alike.
        if( (sourceVariable instanceof ArrayElementAccess) && (abstractVariable instanceof ArrayElementAccess) ) {
          if( !sourceVariable.toString().equals( abstractVariable.toString() ) ) {
            return false;
          }
        }
        if( (sourceVariable instanceof FieldAccess) && (abstractVariable instanceof FieldAccess) ) {
          if( !((FieldAccess) sourceVariable).getField().getName().equals( ((FieldAccess) abstractVariable).getField().getName() ) ) {
            return false;
          }
        }
        if( (sourceVariable instanceof TemporaryVariable) && (abstractVariable instanceof TemporaryVariable) ) {
          if( !sourceVariable.toString().equals( abstractVariable.toString() ) ) {
            return false;
          }
        }

        // special case - if we reach the bottom from abstract variable - check the type:
        if( VariableUtils.getParentVariable( abstractVariable ) instanceof ThisReference ) {
          if( virtualVariable.getParentVariable() == null )
            return false;
          else
            return virtualVariable.getParentVariable().getSourceVariable() instanceof ThisReference;
        }
      }
      else {
        return false;
      }

      // Both chains step one level upward together.
      abstractVariable = VariableUtils.getParentVariable( abstractVariable );
      virtualVariable = virtualVariable.getParentVariable();

    }

    // Equal only when both chains end at the same depth; e.g. a.b against b fails.
    if( abstractVariable == null && virtualVariable == null ) {
      return true;
    }
    else {
      return false;
    }

  }

  /**
   * Creates copy of this Variable with hierarchy
   * 
   * @return equivalent Virtual Variable
   */
  public VirtualVariable cloneWithParentsHierarchy()
  {
    // Child links are not copied, so the clone's chain can be walked upward only.
    VirtualVariable clone = new VirtualVariable( _sourceVariable, this.getType() );

    if( _parentVariable != null ) {
      clone._parentVariable = _parentVariable.cloneWithParentsHierarchy();
    }
    else {
      clone._parentVariable = null;
    }
    return clone;
  }

  @Override
  public boolean equalValue( Value value )
  {
    // Value comparison is not supported here; every call throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public int hashCode()
  {
    // The hash comes from the dotted path text, e.g. "a.b.c", so equal paths hash equally.
    return toString().hashCode();
  }

  @Override
  public boolean equals( Object obj )
  {
    // This also returns false for null.
    if( !(obj instanceof VirtualVariable) ) {
      return false;
    }

    VirtualVariable other = (VirtualVariable) obj;

    // With a parent, equality compares parents recursively and then only the name of this level,
    // not its type.
    if( _parentVariable != null ) {
      // The classes must match before names are compared, so the casts of the other source below
      // succeed for field accesses and temporaries.
      if( _parentVariable.equals( other._parentVariable ) && _sourceVariable.getClass().equals( other._sourceVariable.getClass() ) ) {
        if( _sourceVariable instanceof FieldAccess ) {
          return ((FieldAccess) _sourceVariable).getField().getName().equals( ((FieldAccess) other._sourceVariable).getField().getName() );
        }
        else if( _sourceVariable instanceof TemporaryVariable ) {
          return (((TemporaryVariable) _sourceVariable).toString().equals( ((TemporaryVariable) other._sourceVariable).toString() ));
        }
        else {
          // Any source that is neither a field access nor a temporary variable is assumed to be a
          // named variable here; another kind throws ClassCastException.
          return ((INamedVariable) _sourceVariable).getName().equals( ((INamedVariable) other._sourceVariable).getName() );
        }
      }
      else {
        return false;
      }
    }
    else {
      if( _sourceVariable instanceof ThisReference ) {
        // Two this references differ when their declared types differ.
        if( !this.getType().equals( other.getType() ) ) {
          return false;
        }
        return other._sourceVariable instanceof ThisReference;
      }

      // Without a parent, any source other than a this reference is compared by its own equals.
      return _sourceVariable.equals( other._sourceVariable );
    }
  }

  @Override
  public String toString()
  {
    String sResult = _sourceVariable.toString();

    VirtualVariable variable = _parentVariable;
    while( variable != null ) {
      // Each parent's text is prepended, so a chain a -> b -> c prints as "a.b.c".
      sResult = variable._sourceVariable.toString() + '.' + sResult;
      variable = variable.getParentVariable();
    }
    return sResult;
  }

  /**
   * Rebuilds the source variables of the children so that they refer to their new parents
   */
  private void mergeWithChildren()
  {
    VirtualVariable variable = _parentVariable;
    // Walks from the new parent down the child links. Each step rebuilds one child's source as a
    // field access on the level above.
    while( variable._childVariable != null ) {

      ILValue oldChildActualVariable = variable._childVariable.getSourceVariable();

      // This stays null when the child source is none of the three kinds checked below.
      String sName = null;

      // INamedVariable is tested first, so a source that is both named and a field access takes
      // its name from getName.
      if( oldChildActualVariable instanceof INamedVariable ) {
        sName = ((INamedVariable) oldChildActualVariable).getName();
      }
      else if( oldChildActualVariable instanceof FieldAccess ) {
        sName = ((FieldAccess) oldChildActualVariable).getField().getName();
      }
      else if( oldChildActualVariable instanceof TemporaryVariable ) {
        sName = ((TemporaryVariable) oldChildActualVariable).toString();
      }

      // The child field is looked up by name in the new parent's type; if not found the remaining
      // children keep their old sources.
      IModelField field = UModelField.findField( sName, variable._sourceVariable.getType() );

      if( field == null ) {
        return;
      }

      ILValue newChildSourceVariable = FieldAccess.getInstanceFieldAccess( field, variable._sourceVariable );

      // Only the source is replaced in place; the child's declared _type is left unchanged.
      variable._childVariable._sourceVariable = newChildSourceVariable;
      variable = variable._childVariable;
    }
  }

  @Override
  public int getId()
  {
    // The id mixes the declared type name with the source id by XOR, so the same source under two
    // types gets different ids.
    return _type.getModel().getName().hashCode() ^ _sourceVariable.getId();
  }

  @Override
  public IModelGeneralType getType()
  {
    // Resolved from the stored identifier each time.
    return _type.getModel();
  }

  @Override
  public void processExpression( ICfgProcessor writer )
  {
    // Field keys must match the names read by the reader constructor.
    writer.processExpr( _sourceVariable, _SRC_VAR );
    writer.processExpr( _parentVariable, _PARENT_VAR );
    writer.processExpr( _childVariable, _CHILD_VAR );
    writer.processModelId( _type, _TYPE );
  }

  @Override
  public void accept( IExpressionVisitor visitor )
  {
    visitor.visit( this );
  }
}
