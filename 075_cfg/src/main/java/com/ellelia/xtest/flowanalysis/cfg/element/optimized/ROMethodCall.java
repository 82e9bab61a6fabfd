/*
 * Read-only method call element that keeps the call's data in a private descriptor: the called
 * method as a model id, the parameters, the defined variable and the target object, all unwrapped
 * from the source when built. The accessed values held by the superclass are the call's values,
 * which also serve as its defining values, and the call is its own defining expression. initialize
 * maps both the accessed values and the descriptor's parameters into the storage. Writing and
 * reading add the four descriptor parts after the superclass fields, and the element cannot be
 * written as a plain expression.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.dumper.VariableWrapper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Class representation of an instruction of a method call.
 * The call can be to static or non-static method.
 */
public class ROMethodCall extends ROSimpleFlowElement implements IMethodCall {

    private static final long serialVersionUID = 5499332776703528444L;
    /**
     * Set by the source constructor or by readControlFlowElement; the serialization constructor
     * leaves it null, so the getters fail until one of them has run.
     */
    private ROMethodCall.Descriptor _descriptor = null;

    private static final String _METHOD = "Method";
    private static final String _TARGET_OBJ = "TargetObj";
    private static final String _PARAMS = "Params";
    private static final String _DEF_VAR = "DefVar";

    /**
     * DEFAULT constructor ONLY FOR SERIALIZATION USAGE
     */
    public ROMethodCall(){}

    @Override
    public void readControlFlowElement(ICfgReadProcessor pReader) {
        super.readControlFlowElement(pReader);

        // Rebuilds the descriptor from the same four keys that processControlFlowElement writes;
        // the method comes back as a model id, not a resolved method.
        _descriptor = new ROMethodCall.Descriptor(pReader.readModel(_METHOD),
                                                  pReader.readExpressionArray(_PARAMS, ISimpleExpression.class),
                                                  (ILValue) pReader.readExpression(_DEF_VAR),
                                                  (ITyped) pReader.readExpression(_TARGET_OBJ));
    }

    /**
     * Constructor.
     */
    public ROMethodCall(IMethodCall source) {
        // The source's values become the accessed values, kept apart from the descriptor's
        // parameters.
        super(source, VariableWrapper.unwrapAll(source.getValues()));
        // convert Descriptor into RODescriptor
         _descriptor = new ROMethodCall.Descriptor(
             ModelIdFactory.getModelIdentifier(source.getTargetMethod()),
                                                           VariableWrapper.unwrapAll(source.getParameters()),
                                                           VariableWrapper.unwrapLValue(source.getDefinedVariable()),
                                                           (ITyped) VariableWrapper.unwrap(source.getTargetObject()));
    }

    /**
     * @see com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROBasicElement#accept(com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor)
     */
    public void accept(ICfgElementVisitor visitor){
        visitor.visit(this);
    }

    //**********************************************
    // ControlFlowElement

    /*
     * Class : ControlFlowElement
     *
     * @see com.ellelia.xtest.flowanalysis.cfg.element.AbstractControlFlowElement#initialize(com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage, com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement)
     */
    @Override
    public void initialize(IFAElementsStorage storage, IControlFlowElement source) {
      // The superclass maps the accessed values, but the descriptor's parameters are a separate
      // array, so they are mapped through the storage here too.
      super.initialize(storage, source);
      // optimize accessed values
      _descriptor.setParameters(storage.getSimpleExpressions(_descriptor.getParameters()));
    }

    //**********************************************
    // IMethodCall

    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall#getTargetMethod()
     */
    public IModelMethod getTargetMethod() {
        return _descriptor.getTargetMethod();
    }

    /*
     * Class : IMethodCall
     *
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall#getTargetObject()
     */
    public ITyped getTargetObject() {
        return _descriptor.getTargetObject();
    }
    /*
     * Class : ROMethodCall
     *
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall#getParameters()
     */
    public ISimpleExpression[] getParameters() {
        return _descriptor.getParameters();
    }

    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall#getDescriptor()
     */
    public IMethodCall.Descriptor getDescriptor() {
        return _descriptor;
    }

    /*
     * Values of this call are its accessed values.
     */
    @Override
    public ISimpleExpression[] getValues() {
        return getAccessedValues();
    }

    /*
     * @see com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROControlFlowElement#getId()
     */
    @Override
    public int getId() {
      // Precondition: the target method must resolve, since its name is read without a null check.
      IModelMethod targetMethod = getTargetMethod();
      // The id mixes, by XOR, the method name hash, the declaring type's name hash, the target
      // object id and each parameter id; a missing declaring type or target object is simply
      // skipped.
      int id = targetMethod.getName().hashCode();
      IModelType modelDeclaringType = targetMethod.getDeclaringType();
      if(modelDeclaringType != null) {
        id ^= modelDeclaringType.getFullyQualifiedName().hashCode();
      }
      ITyped targetObject = getTargetObject();
      if(targetObject != null) {
        id ^= targetObject.getId();
      }
      ISimpleExpression[] parameters = getParameters();
      for(int i = 0; i < parameters.length; i++){
        // XORing the index in keeps equal parameters from cancelling: two parameters with id 7
        // give (0^7)^(1^7) = 7^6 = 1, where plain XOR would give 0.
        id ^= (i ^ parameters[i].getId());
      }
      return id;
    }

    /*
     *  (non-Javadoc)
     *
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IDefinition#getDefinedVariable()
     */
    public ILValue getDefinedVariable() {
        return _descriptor.getDefinedVariable();
    }

    public ILValue[] getDefinedVariables() {
        // A fresh array on each call: empty when the call defines no variable, otherwise holding
        // just that variable.
        return
        _descriptor.getDefinedVariable()==null ? ILValue.EMPTY
            : new ILValue[]{_descriptor.getDefinedVariable()};
    }

    //**********************************************
    // IDefinition

    /**
     * Just this (implementation of IExpression in getAdditionalExpressions)
     */
    public IExpression getDefiningExpression() {
        // The call itself serves as the defining expression of its defined variable.
        return this;
    }

    /*
     * of IMethodCall that holds input parameters of the method call
     *
     * @see com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall#getDefiningValues()
     */
    public ISimpleExpression[] getDefiningValues() {
        // Same array as getAccessedValues, so the defining values are the call's values, not only
        // the descriptor's parameters.
        return getValues();
    }

    //**********************************************
    // AbstractExpression

    /*
     * Class : AbstractExpression
     *
     * @see com.ellelia.xtest.flowanalysis.cfg.expression.FaElement#getCfgElement()
     */
    @Override
    public IControlFlowElement getCfgElement() {
        return this;
    }

    /*
     * Class : AbstractExpression
     *
     * @see com.ellelia.xtest.flowanalysis.cfg.expression.FaElement#accept(com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor)
     */
    @Override
    public void accept(IExpressionVisitor visitor) {
        // Visited as an expression through the expression visitor, in addition to the element
        // visitor accept above.
        visitor.visit(this);
    }

    // privates
    /**
     * Class for call descriptor
     */
    private static class Descriptor extends IMethodCall.Descriptor
    {
        private static final long serialVersionUID = 1L;
        private IModelId<IModelMethod> _targetMethod;

        /**
         * Constructor
         * @param targetMethod
         * @param parameters
         * @param definedVariable
         * @param targetObject
         */
        public Descriptor(IModelId<IModelMethod> targetMethod, ISimpleExpression[] parameters,
                          ILValue definedVariable, ITyped targetObject){
           // Null goes to the superclass as the method; here the method is kept only as a model
           // id, and getTargetMethod is overridden to resolve it.
           super(null, parameters, definedVariable, targetObject);
           _targetMethod = targetMethod;
        }

        /**
         * Gets method that is target of call.
         *
         * @return resolved method or <code>NULL</code> if cannot be resolved.
         */
        @Override
        public IModelMethod getTargetMethod(){
            // Resolves the model id on each call, so the result depends on what the id's getModel
            // yields at that time.
            return _targetMethod.getModel();
        }

        /*
         * @see com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall.Descriptor#setTargetMethod(com.ellelia.xtest.language.api.IModelMethod)
         */
        @Override
        public void setTargetMethod(IModelMethod targetMethod) {
            // Stores the new method as a model id, replacing the old one; getTargetMethod resolves
            // it and writing emits this id.
            _targetMethod = ModelIdFactory.getModelIdentifier(targetMethod);
        }

        @Override
        public void setParameters(ISimpleExpression[] parameters) {
          // initialize uses this to swap in the storage-mapped parameters.
          super.setParameters(parameters);
        }
    }

    @Override
    public void processControlFlowElement(ICfgProcessor pWriter) {
        super.processControlFlowElement(pWriter);

        // The nested descriptor's private field is reachable from the outer class, so the raw
        // model id is written rather than the resolved method.
        pWriter.processModelId(_descriptor._targetMethod, _METHOD);

        pWriter.processExpr(_descriptor.getTargetObject(), _TARGET_OBJ);

        pWriter.processExprArray(_descriptor.getParameters(), _PARAMS);

        pWriter.processExpr(_descriptor.getDefinedVariable(), _DEF_VAR);
    }

    @Override
    public void processExpression(ICfgProcessor writer) {
      // A method call is written only through processControlFlowElement; writing it as a
      // stand-alone expression throws UnsupportedOperationException.
      throw new UnsupportedOperationException();
    }
}
