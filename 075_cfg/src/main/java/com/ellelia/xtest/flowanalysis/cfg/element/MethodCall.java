/*
 * Models one method call as a control flow element that is also the call expression and the
 * definition of the variable receiving the result. The constructor turns a ComponentsBundle into
 * element flags and a Descriptor, which then holds the target method, parameters, target object
 * and defined variable, and every getter reads through that descriptor. setReturnedValueTarget can
 * later replace the defined variable and keep the DECLARATION flag in step with it. Def-use
 * queries see the parameters plus any target object as the values used, and at most one defined
 * variable.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * A single element representing a definite method call.
 *
 */
public class MethodCall extends SimpleFlowElement implements IMethodCall {

  private static final long serialVersionUID = 1L;

  /**
   * Holds the call's parts; the setDefinedVariable override delegates unchanged to the parent and
   * is what setReturnedValueTarget calls to swap the result target.
   */
  private static class Descriptor extends IMethodCall.Descriptor {

    private static final long serialVersionUID = 1L;

    public Descriptor( IModelMethod dec, ISimpleExpression[] params, ILValue variable, ITyped object ) {
      super( dec, params, variable, object );
    }

    @Override
    public void setDefinedVariable( ILValue definedVariable ) {
      super.setDefinedVariable( definedVariable );
    }
  }

  private final Descriptor _descriptor;

  public MethodCall( SourceLocation elementLocation,
                     final ComponentsBundle bundle,
                     final boolean bIsDeclaration,
                     final boolean bIsVirtual,
                     ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
    // Starts from the flags the superclass already set and only ORs bits in, so no flag set
    // earlier is cleared here.
    long flags = getFlags();
    if( bIsDeclaration ) {
      flags |= UCfeFlags.DECLARATION;
    }
    if( bIsVirtual ) {
      flags |= UCfeFlags.CALL_VIRTUAL;
    }
    // A named-variable target with this particular bit set in its own flags makes the call
    // NO_RETURN; any other target, including null, leaves NO_RETURN unset.
    if( bundle._targetObject instanceof INamedVariable &&
        (((INamedVariable)bundle._targetObject).getFlags() & 0x1000000000L) > 0L ) {
      flags |= UCfeFlags.NO_RETURN;
    }
    setFlags( flags );
    // An empty parameter array is replaced by the shared IParameter.EMPTY constant; a null array
    // would throw here when its length is read.
    ISimpleExpression[] parameters = bundle._parameters.length == 0 ? IParameter.EMPTY : bundle._parameters;
    _descriptor = new Descriptor( bundle._targetMethod, parameters, bundle._definedVariable, bundle._targetObject );
  }

  /**
   * The bundle for different components of the method call.
   */
  public static class ComponentsBundle {

    /**
     * These fields are read directly by the MethodCall constructor; the parameter array is kept by
     * reference, not copied.
     */
    private final IModelMethod _targetMethod;
    private final ITyped _targetObject;
    private final ISimpleExpression[] _parameters;
    private final ILValue _definedVariable;

    public ComponentsBundle( final IModelMethod dec,
                             final ITyped targetObject,
                             final ISimpleExpression[] paramExpr,
                             final ILValue definedVariable ) {
      _targetMethod = dec;
      _targetObject = targetObject;
      _parameters = paramExpr;
      _definedVariable = definedVariable;
    }
  }

  /**
   * @see AbstractVisitableCfgElement#accept(ICfgElementVisitor)
   */
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * Sets the target expression which will be used as the return value of the method. May be a
   * declaration.
   */
  public void setReturnedValueTarget( final ILValue returnedValueTarget,
                                      final boolean bDeclaration,
                                      final SourceLocation elementLocation ) {
    // Replacing the target also resets DECLARATION to match bDeclaration, so a DECLARATION flag
    // set by the constructor is cleared if the new target is not a declaration.
    _descriptor.setDefinedVariable( returnedValueTarget );
    if( bDeclaration ) {
      setFlags( getFlags() | UCfeFlags.DECLARATION );
    }
    else {
      setFlags( getFlags() & ~UCfeFlags.DECLARATION );
    }
    // A null location keeps the element's current source location.
    if( elementLocation != null ) {
      setSourceLocation( elementLocation );
    }
  }

  @Override
  public final IModelMethod getTargetMethod() {
    return _descriptor.getTargetMethod();
  }

  @Override
  public final ITyped getTargetObject() {
    return _descriptor.getTargetObject();
  }

  @Override
  public final ISimpleExpression[] getParameters() {
    return _descriptor.getParameters();
  }

  @Override
  public IMethodCall.Descriptor getDescriptor() {
    return _descriptor;
  }

  @Override
  public final ISimpleExpression[] getAccessedValues() {
    return getValues();
  }

  @Override
  public ISimpleExpression[] getValues() {
    // With no target object the descriptor's parameter array is returned itself; otherwise
    // UArrays.add builds an array holding the parameters and the target, so o.m(a, b) yields a, b
    // and o.
    return (_descriptor.getTargetObject() == null) ? _descriptor.getParameters()
                                                  : UArrays.add( _descriptor.getParameters(),
                                                                 _descriptor.getTargetObject(),
                                                                 ISimpleExpression.class );
  }

  @Override
  public ILValue getDefinedVariable() {
    return _descriptor.getDefinedVariable();
  }

  /**
   * @see IDefinition#getDefinedVariables()
   */
  @Override
  public ILValue[] getDefinedVariables() {
    // Builds a new one-element array on each call; with no defined variable the shared
    // ILValue.EMPTY is returned.
    return (_descriptor.getDefinedVariable() == null) ? ILValue.EMPTY
                                                     : new ILValue[] { _descriptor.getDefinedVariable() };
  }

  /**
   * @see IDefinition#getDefiningExpression()
   */
  @Override
  public IExpression getDefiningExpression() {
    // The call itself is the expression that defines the variable.
    return this;
  }

  /**
   * @see IDefinition#getDefiningValues()
   */
  @Override
  public ISimpleExpression[] getDefiningValues() {
    return getValues();
  }

  /**
   * @see IVisitableExpression#accept(IExpressionVisitor)
   */
  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * @see IProcessableExpression#processExpression(ICfgProcessor)
   */
  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Always throws UnsupportedOperationException, so no processor can handle a method call
    // through this method.
    throw new UnsupportedOperationException();
  }

  @Override
  public IControlFlowElement getCfgElement() {
    return this;
  }

}
