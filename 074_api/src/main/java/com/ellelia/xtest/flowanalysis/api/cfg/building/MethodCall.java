/*
 * Models one method call as a flow element that is also an expression defining at most one
 * variable. The constructor unpacks a ComponentsBundle into a Descriptor holding the target
 * method, parameters, defined variable and target object. It also folds declaration, virtual-call
 * and no-return markers into the element's flags. Every call detail is read back through that
 * descriptor, and setReturnedValueTarget can later rewrite its defined variable and the
 * declaration flag while the graph is built. The values a call reads, and the values that define
 * its result, are both the parameters plus any target object.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.INamedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IParameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Represents a call to a method.
 */
public class MethodCall extends SimpleFlowElement implements IMethodCall {

  private static final long serialVersionUID = 1L;

  // The descriptor keeps a defined variable, which can be changed
  // after this object is created.
  private final Descriptor _descriptor;

  /**
   * Carries the four parts of a call into the constructor, which is the only place in this file
   * that reads its fields. The target object and the defined variable may be null.
   */
  public static class ComponentsBundle {
    private final IModelMethod _targetMethod;
    private final ITyped _targetObject;
    private final ISimpleExpression[] _parameters;
    private final ILValue _definedVariable;

    public ComponentsBundle( IModelMethod targetMethod,
                             ITyped targetObject,
                             ISimpleExpression[] parameters,
                             ILValue definedVariable) {
      _targetMethod = targetMethod;
      _targetObject = targetObject;
      _parameters = parameters;
      _definedVariable = definedVariable;
    }
  }

  /**
   * Constructs a method call object along with a corresponding descriptor. 
   * @param elementLocation location in the source code indicating where the
   *                        call to the method is
   * @param bundle components of this call
   * @param bIsDeclaration <code>true</code> when this method call is
   *                       a part of a variable declaration;
   *                       <code>false</code> otherwise
   * @param bIsVirtual <code>true</code> when this is a virtual method call;
   *                   <code>false</code> otherwise
   * @param containingBlock a block to which the CFE belongs
   */
  protected MethodCall( SourceLocation elementLocation, MethodCall.ComponentsBundle bundle,
                        boolean bIsDeclaration, 
                        boolean bIsVirtual,
                        ChangeableBlock containingBlock ) {

    super( elementLocation, containingBlock );
    // Starts from the flags already set by the superclass constructor and only ORs bits into them,
    // so no existing flag is lost. A single setFlags call at the end stores the result.
    long flags = getFlags();
    if( bIsDeclaration ) {
      flags |= UCfeFlags.DECLARATION;
    }
    if( bIsVirtual ) {
      flags |= UCfeFlags.CALL_VIRTUAL;
    }
    //check if this method is called on variable maybe closed
    if( bundle._targetObject instanceof INamedVariable ) {
      // A target that is a named variable with this bit set in its flags makes the call NO_RETURN.
      // A null target or one that is not a named variable never does.
      if( (((INamedVariable)bundle._targetObject).getFlags() & 0x1000000000L) > 0 ) {
        flags |= UCfeFlags.NO_RETURN;
      }
    }
    setFlags( flags );

    // Zero-length parameter arrays are swapped for the shared IParameter.EMPTY, and non-empty
    // arrays are passed on as given.
    ISimpleExpression[] parameters =
                bundle._parameters.length == 0 ?
                                                                 IParameter.EMPTY :
                                                                 bundle._parameters;

    _descriptor = new Descriptor( bundle._targetMethod, parameters,
                                  bundle._definedVariable, bundle._targetObject );
  }
  
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * Rebinds where the call's result goes. The defined variable is replaced, and DECLARATION is set
   * or cleared to match bDeclaration. The source location changes only when a non-null one is
   * given. For example, a call built with bIsDeclaration true and then passed false here loses its
   * DECLARATION flag.
   */
  public void setReturnedValueTarget( ILValue returnedValueTarget,
                                      boolean bDeclaration, 
                                      SourceLocation elementLocation ) {
    _descriptor.setDefinedVariable( returnedValueTarget );
    if( bDeclaration ) {
      setFlags( getFlags() | UCfeFlags.DECLARATION );
    } else {
      setFlags( getFlags() & ~UCfeFlags.DECLARATION );
    }
    if( elementLocation != null) {
      setSourceLocation( elementLocation );
    }
  }

  /*
   * IMethodCall methods
   */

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

  /**
   * Returns the same descriptor object every time, so a caller holding it sees later changes made
   * by setReturnedValueTarget.
   */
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
    // With a null target object, only the parameters are returned. Otherwise UArrays.add joins the
    // parameters and the target object into one ISimpleExpression array; for example, a call
    // o.m(a, b) yields a, b and o.
    return _descriptor.getTargetObject() == null ?
                                  _descriptor.getParameters() :
                                  UArrays.add( _descriptor.getParameters(),
                                                                    _descriptor.getTargetObject(),
                                                                    ISimpleExpression.class );
  }

  /*
   * IPathExpression methods
   */

  @Override
  public ILValue getDefinedVariable() {
    return _descriptor.getDefinedVariable();
  }

  @Override
  public ILValue[] getDefinedVariables() {
    // A call defines zero or one variable: this returns an empty ILValue array when the descriptor
    // holds none, and a one-element array otherwise.
    return _descriptor.getDefinedVariable() == null
                                                                              ? ILValue.EMPTY
                                                                              : new ILValue[]{_descriptor
                                                                                .getDefinedVariable()};
  }

  @Override
  public IExpression getDefiningExpression() {
    // A call is its own defining expression, so getDefiningValues gives the same values as
    // getValues.
    return this;
  }

  @Override
  public ISimpleExpression[] getDefiningValues() {
    return getValues();
  }

  /*
   * IExpression methods
   */

  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Always throws UnsupportedOperationException, so method calls cannot be passed through this
    // processor entry point.
    throw new UnsupportedOperationException();
  }

  /*
   * IControlFlowElement methods
   */

  @Override
  public IControlFlowElement getCfgElement() {
    // Returns this object, because the call is both the expression and its control flow element.
    return this;
  }

  // The defined variable in the descriptor can change
  // during building processes.
  private static class Descriptor extends IMethodCall.Descriptor {

    private static final long serialVersionUID = 1L;

    public Descriptor(IModelMethod targetMethod,
                      ISimpleExpression[] parameters,
                      /* may be null */ ILValue definedVariable,
                      /* may be null */ ITyped targetObject) {
      super(targetMethod, parameters, definedVariable, targetObject);
    }

    /**
     * Only delegates to the base setter; setReturnedValueTarget reaches it through the field typed
     * as this subclass.
     */
    @Override
    public void setDefinedVariable( ILValue definedVariable ) {
      super.setDefinedVariable( definedVariable );
    }
  }

}
