/*
 * Read-only method call element that keeps the call's target method, target object, parameters and
 * defined variable in a nested Descriptor, while the superclass holds all of the call's values as
 * accessed values. The target method is stored as a model id and resolved only when requested.
 * Copying unwraps every expression from VariableWrapper, and initialize then replaces the
 * parameters with the expressions the storage returns for them. The element acts as its own
 * defining expression and CFG element, and the processor writes and reads it under four keys.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

public class ROMethodCall extends ROSimpleFlowElement implements IMethodCall {
  private static final long serialVersionUID = 5499332776703528444L;

  private ROMethodCall.Descriptor _descriptor = null;

  private static final String _METHOD = "Method";
  private static final String _TARGET_OBJ = "TargetObj";
  private static final String _PARAMS = "Params";
  private static final String _DEF_VAR = "DefVar";

  public ROMethodCall() {
  }

  /**
   * Rebuilds the descriptor from values stored under the keys that processControlFlowElement
   * writes, after the superclass has read its own data.
   */
  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    super.readControlFlowElement( reader );
    _descriptor = new ROMethodCall.Descriptor(
        reader.readModel( _METHOD ),
        reader.readExpressionArray( _PARAMS, ISimpleExpression.class ),
        (ILValue)reader.readExpression( _DEF_VAR ),
        (ITyped)reader.readExpression( _TARGET_OBJ ) );
  }

  ROMethodCall( IMethodCall source ) {
    // The accessed values come from the source's getValues, while the descriptor keeps the
    // parameters, defined variable and target object separately; each is unwrapped from
    // VariableWrapper.
    super( source, VariableWrapper.unwrapAll( source.getValues() ) );
    _descriptor = new ROMethodCall.Descriptor(
        ModelIdFactory.getModelIdentifier( source.getTargetMethod() ),
        VariableWrapper.unwrapAll( source.getParameters() ),
        VariableWrapper.unwrapLValue( source.getDefinedVariable() ),
        (ITyped)VariableWrapper.unwrap( source.getTargetObject() ) );
  }

  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public void initialize( IFAElementsStorage storage, IControlFlowElement source ){
    super.initialize( storage, source );
    // Replaces the copied parameters with the expressions the storage returns for them, after the
    // superclass initialization.
    _descriptor.setParameters( storage.getSimpleExpressions( _descriptor.getParameters() ) );
  }

  @Override
  public IModelMethod getTargetMethod() {
    return _descriptor.getTargetMethod();
  }

  @Override
  public ITyped getTargetObject() {
    return _descriptor.getTargetObject();
  }

  @Override
  public ISimpleExpression[] getParameters() {
    return _descriptor.getParameters();
  }

  @Override
  public IMethodCall.Descriptor getDescriptor() {
    return _descriptor;
  }

  @Override
  public ISimpleExpression[] getValues() {
    return getAccessedValues();
  }

  @Override
  public int getId() {
    // XORs together the hash of the method name, the hash of the declaring type's qualified name
    // if there is one, the target object's id if there is one, and each parameter id XORed with
    // its index. For two parameters that both have id 7, the terms are 0^7=7 and 1^7=6, so
    // together they contribute 1 instead of cancelling to 0.
    IModelMethod targetMethod = getTargetMethod();
    int id = targetMethod.getName().hashCode();
    IModelType modelDeclaringType = targetMethod.getDeclaringType();
    if( modelDeclaringType != null ) {
      id ^= modelDeclaringType.getFullyQualifiedName().hashCode();
    }
    ITyped targetObject = getTargetObject();
    if( targetObject != null ) {
      id ^= targetObject.getId();
    }
    ISimpleExpression[] parameters = getParameters();
    for( int i = 0; i < parameters.length; i++ ) {
      id ^= ( i ^ parameters[ i ].getId() );
    }
    return id;
  }

  @Override
  public ILValue getDefinedVariable() {
    return _descriptor.getDefinedVariable();
  }

  @Override
  public ILValue[] getDefinedVariables() {
    // Returns the empty array when the call's result is not assigned; otherwise it returns a new
    // one-element array on every call.
    return _descriptor.getDefinedVariable() == null
        ? ILValue.EMPTY
        : new ILValue[] { _descriptor.getDefinedVariable() };
  }

  @Override
  public IExpression getDefiningExpression() {
    return this;
  }

  @Override
  public ISimpleExpression[] getDefiningValues() {
    return getValues();
  }

  @Override
  public IControlFlowElement getCfgElement() {
    return this;
  }

  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * Optimized Method Descriptor.
   */
  private static class Descriptor extends IMethodCall.Descriptor {

    private static final long serialVersionUID = 1L;
    /**
     * Kept as a model id, while the superclass receives null for the method; getTargetMethod
     * resolves it through getModel on each call.
     */
    private IModelId<IModelMethod> _targetMethod;

    public Descriptor( IModelId<IModelMethod> targetMethod, ISimpleExpression[] parameters,
        ILValue definedVariable, ITyped targetObject ) {
      super( null, parameters, definedVariable, targetObject );
      _targetMethod = targetMethod;
    }

    @Override
    public IModelMethod getTargetMethod() {
      return _targetMethod.getModel();
    }

    @Override
    public void setTargetMethod( IModelMethod targetMethod ) {
      _targetMethod = ModelIdFactory.getModelIdentifier( targetMethod );
    }

    @Override
    public void setParameters( ISimpleExpression[] parameters ) {
      super.setParameters( parameters );
    }

  }
  
  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    // Writes the stored model id, not the resolved method.
    writer.processModelId( _descriptor._targetMethod, _METHOD );
    writer.processExpr( _descriptor.getTargetObject(), _TARGET_OBJ );
    writer.processExprArray( _descriptor.getParameters(), _PARAMS );
    writer.processExpr( _descriptor.getDefinedVariable(), _DEF_VAR );
  }
  
  @Override
  public void processExpression( ICfgProcessor writer ) {
    throw new UnsupportedOperationException();
  }
}
