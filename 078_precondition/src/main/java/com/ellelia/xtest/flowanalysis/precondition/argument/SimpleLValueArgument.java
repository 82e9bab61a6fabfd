package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.kind.KindSimpleExpressionVisitor;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.NameSimpleExpressionVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;

/**
 * Represents a simple value which is an ILValue object.
 */
public class SimpleLValueArgument
  extends VariableArgument
{
  /**
   * Leaf of the argument tree; every name, kind and type is derived from this value.
   */
  protected ILValue _value;

  public SimpleLValueArgument( ILValue value )
  {
    _value = value;
  }

  public ILValue getValue()
  {
    return _value;
  }

  public VariableArgument createCloneObject(IdentityHashMap clones)
  {
    // Returns itself rather than a copy, so clones share this instance; it must not be mutated
    // after cloning.
    return this;
  }

  /**
   * Returns name of argument.
   * 
   * @return name of this argument
   */
  public String getName()
  {
    // Name and kind are worked out by visitors over the value each time they are asked, with no
    // caching.
    NameSimpleExpressionVisitor nameVisitor = new NameSimpleExpressionVisitor();
    _value.accept( nameVisitor );
    return nameVisitor.getName();
  }

  /**
   * Returns kind of this argument, as resolved from the simple expression.
   * 
   * @return kind of the simple expression
   */
  public String getKind()
  {
    KindSimpleExpressionVisitor kindVisitor = new KindSimpleExpressionVisitor();
    _value.accept( kindVisitor );
    return kindVisitor.getKind();
  }

  public IModelGeneralType getType()
  {
    return _value.getType();
  }

  /**
   * Returns the variable description type of this argument.
   * 
   * @return description type of this argument
   */
  public String getVariableDescriptionType()
  {
    return getThisArgumentDescriptionType();
  }

  public boolean isCorrect()
  {
    String sPresentation = getPresentation();
    String sKind = getKind();
    String sType = getVariableDescriptionType();

    // Rejects an unresolved presentation "?", an "Unknown" kind, or an empty type name; any one of
    // them makes the argument incorrect.
    return !"?".equals( sPresentation ) && !"Unknown".equals( sKind ) && !sType.equals( "" );
  }

  public boolean contains( Argument argument, boolean bConsiderParameters )
  {
    // A leaf holds no other arguments, so this is always false.
    return false;
  }

  /**
   * Simple VariableArgument contains only itself.
   * 
   * @return true if VariableArgument contains given value (which is only itself)
   */
  public boolean contains(ILValue value) {
    return _value.equals( value );
  }
  
  public void accept( IArgumentVisitor visitor )
  {
    visitor.visitSimpleLValueArgument( this );
  }

  /**
   * Hash of this simple value is computed.
   * 
   * @return the object's hash code
   */
  public int hashCode()
  {
    return _value.hashCode();
  }

  /**
   * SimpleLValueArgument is equal to given parameter when they contain the same ILValue.
   * 
   * @param obj another object than this
   * @return true if this object is the same as specified in parameter
   */
  public boolean equals( Object obj )
  {
    if( !(obj instanceof SimpleLValueArgument) ) {
      return false;
    }
    // Equality and hash both rest only on the wrapped value.
    return _value.equals( ((SimpleLValueArgument)obj)._value );
  }
}
