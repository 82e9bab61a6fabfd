package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

// This class represents Java's Throw statement.
// Except keyword 'throw' it also contains a <code>Typed</code> object which is thrown.
public class ThrowStatement extends ControlFlowTerminalStatement implements IThrowStatement
{

  private static final long serialVersionUID = 1L;

  private ITyped _thrownValue = null;

  /**
   * Create a 'throw' object with the thrown value.
   * @param elementLocation A description of the element location in the program's source code.
   * @param thrownValue an <code>ITyped</code> value representing the value being thrown.
   * @param containingBlock {@link IBlock} containing this element.
   */
  public ThrowStatement (
    final SourceLocation elementLocation,
    final ITyped thrownValue, 
    final ChangeableBlock containingBlock)
  {
    super(elementLocation, containingBlock);
    _thrownValue = thrownValue;
  }
  
  /**
   * Accept the provided visitor. Call the proper visitor method - for this class is <code>ThrowStatement</code>
   * @param visitor the visitor to be called.
   */
  @Override
  public void accept (final ICfgElementVisitor visitor) 
  {
    visitor.visit(this);
  }
  
  /**
   * Accept the provided visitor. Call the proper visitor method - for this class is <code>ThrowStatement</code>
   * @param visitor the visitor to be called.
   */
  @Override
  public void accept (final IPathElementVisitor visitor) 
  {
    visitor.visit(this);
  }
  
  /**
   * A <code>Typed</code> object being thrown. 
   */
  @Override
  public final ITyped getThrownValue () {
    return _thrownValue;
  }
  
  /**
   * Set new thrown value for an existing object. Will change both: <code>getThrownValue()</code>
   * and <code>getThrownTypes()</code> return values. 
   */
  public final void setThrownValue(final ITyped thrownValue) {
    // getThrownTypes and getAccessedValues read the field on every call, so they reflect the new
    // value right away.
    _thrownValue = thrownValue;
  }
  
  
  /**
   * Return the model type which is thrown.
   */
  @Override
  public IModelGeneralType [] getThrownTypes ()
  {
    // Exactly one type, the static type of the thrown value; a null thrown value throws
    // NullPointerException here.
    return new IModelGeneralType [] { _thrownValue.getType() };
  }
  
  /**
   * Return the list of accessed values. If multiple values are accessed by a single statement, then all of them
   * are returned. For example: statement "<code>x = y + 3;</code>" returns 
   * two accessed variables <code>x</code> and <code>y</code>.
   */
  @Override
  public final ISimpleExpression [] getAccessedValues ()
  {
    // The accessed values come from the thrown expression only.
    return _thrownValue.getValues();
  }
  
}
