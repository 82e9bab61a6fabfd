/*
 * Temporarily rewrites a method-call path element whose target is a model reference method, so
 * that symbolic simulation sees a direct call to the referenced method, and then undoes the
 * rewrite. correctPathElement replaces the element's target method, the binary descriptor fields,
 * the source descriptor fields when that descriptor differs, and the accessed values, saving each
 * original in a per-thread map; restorePathElement writes those originals back. For constructor
 * references it adds a temporary local variable that stands for the new object, keyed by the call
 * and the called method. It simulates that object's allocation and its assignment to the call's
 * result at the entering and exit ends of the call, and the simulation direction decides which end
 * does which. Correction and restore must be paired per element on a thread, because each
 * correction clears the saved map.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.MethodEnteringSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.UDefinitionSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.LocalScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.element.Definition;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.RODefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelReferenceMethod;
import com.ellelia.xtest.language.api.UFlags;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows to perform changes of a call path element by erasing the reference and inserting the value object.
 * Allows to restore the original reference in the class {@link MethodCallPathElement}
 * 
 */
public final class UElementChanger {
 
  /**
   * Keys under which correctPathElement stores the original values it overwrites, so
   * restorePathElement can put them back; these two cover the call's accessed values and the path
   * element's target method.
   */
  private static final String ACCESSED_VALUES = "accessedValues";
  private static final String TARGET_METHOD = "targetMethod";

  /**
   * Keys for the saved fields of the binary descriptor, one for each field that correctPathElement
   * replaces.
   */
  private static final String BINARY_DESCRIPTOR_TARGET_OBJECT = "binaryDescriptorTargetObject";
  private static final String BINARY_DESCRIPTOR_PARAMETERS = "binaryDescriptorParameters";
  private static final String BINARY_DESCRIPTOR_TARGET_METHOD = "binaryDescriptorTargetMethod";
  private static final String BINARY_DESCRIPTOR_DEFINED_VARIABLE = "binaryDescriptorDefinedVariable";  
  
  /**
   * Keys for the saved source descriptor fields; they are filled only when the source descriptor
   * does not equal the binary one.
   */
  private static final String SOURCE_DESCRIPTOR_TARGET_OBJECT = "sourceDescriptorTargetObject";
  private static final String SOURCE_DESCRIPTOR_PARAMETERS = "sourceDescriptorParameters";
  private static final String SOURCE_DESCRIPTOR_TARGET_METHOD = "sourceDescriptorTargetMethod";
  private static final String SOURCE_DESCRIPTOR_DEFINED_VARIABLE = "sourceDescriptorDefinedVariable";
  
  /**
   * Per-thread store of the originals overwritten by the latest correction. It holds one
   * correction at a time: correctPathElement clears it and restorePathElement reads it without
   * clearing, so a restore applies to whichever element was corrected last on this thread.
   */
  private static final ThreadLocal<Map<String, Object>> MAP = new ThreadLocal<Map<String, Object>>() {
    @Override
    protected Map<String, Object> initialValue() {
      return new HashMap<>();
    }
  };
    
  /**
   * Temporary variables standing for the object built by a constructor reference, keyed by the
   * call and the called constructor. The entry made at one end of the call is looked up at the
   * other end and by restorePathElement; nothing in this class removes entries.
   */
  private static final ThreadLocal<Map<Pair<IMethodCall, IModelMethod>, TemporaryVariable>> TEMPORARY_VARIABLES = new ThreadLocal<Map<Pair<IMethodCall, IModelMethod>, TemporaryVariable>>() {
    @Override
    protected Map<Pair<IMethodCall, IModelMethod>, TemporaryVariable> initialValue() {
      return new HashMap<>();
    }
  };
  
  /**
   * Maps a call and its called method to the this-reference of the reference method's declaring
   * type; it is filled when the reference's own target object is a this-reference and read by
   * getMappedTargetObject.
   */
  private static final ThreadLocal<Map<Pair<IMethodCall, IModelMethod>, ThisReference>> TARGET_OBJECT_MAP = new ThreadLocal<Map<Pair<IMethodCall, IModelMethod>, ThisReference>>() {
    @Override
    protected Map<Pair<IMethodCall, IModelMethod>, ThisReference> initialValue() {
      return new HashMap<>();
    }

  };
  
  /**
   * Per-thread switch, true by default; when it is false, both correctPathElement and
   * restorePathElement return without doing anything.
   */
  private static final ThreadLocal<Boolean> SHOULD_CHANGE_ELEMENT = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return Boolean.TRUE;
    }
  };
  
  
  /**
   * Performs change of a non-static method call path element by erasing the reference
   * and inserting the method's target object value.
   * 
   * @param context context of symbolic simulation including simulation state, direction of simulation,
   *                simulation parameters and others.
   * @param element path element to correct
   */
  static public void correctPathElement(ISimulationContext context, IPathElement element) {
    // Any exception ends the correction silently; replacements already made stay in place with
    // their originals saved in MAP, so restorePathElement can still write those back.
    try {
      if (!SHOULD_CHANGE_ELEMENT.get()) {
        return;
      }
      // Drops the originals of the previous correction so restore only sees values saved by this
      // call; an element that is not a reference-method call leaves MAP empty, and its restore
      // skips the write-back.
      MAP.get().clear();
      // get method call path element.
      if (element instanceof MethodCallPathElement) {
        MethodCallPathElement methodCallElement = (MethodCallPathElement)element;
        // get method call control flow element.
        IMethodCall methodCall = methodCallElement.getMethodCall();
        // check if model reference method exists.
        if (methodCallElement.getTargetMethod() instanceof IModelReferenceMethod) {
          // get method model reference and method called by
          // this reference.
          IModelReferenceMethod referenceMethod = (IModelReferenceMethod)methodCallElement
            .getTargetMethod();
          // calledMethod is the method the reference denotes; it becomes the target method in the
          // element and in both descriptors.
          IModelMethod calledMethod = referenceMethod.getCalledMethod();                    

          IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
          ITyped targetObject = descriptor.getTargetObject();
          ILValue definedVariable = descriptor.getDefinedVariable();          
          // Direction decides which end of the call is reached first: entering when going forward,
          // exit when going backward.
          boolean forward = context.getDirection().equals(ForwardSimulationDirection.INSTANCE);
         
          // At the first-reached end, the target object's region, when one exists, is used to set
          // up the target object reference before anything is rewritten.
          if (element instanceof MethodEntering && forward || element instanceof MethodExit && !forward) {            
            ScalarRegion targetObjectRegion = MethodEnteringSimulator.getTargetObjectRegion(context, targetObject);
            if (targetObjectRegion != null) {              
              MethodEnteringSimulator.initializeTargetObjectReference(context, methodCallElement, targetObjectRegion);
            }            
          }

          ISimpleExpression[] parameters = descriptor.getParameters();
          // A reference with its own target object uses that object as receiver; the parameters
          // stay unchanged and definedVariable keeps the descriptor's value.
          if (referenceMethod.getTargetObject() != null ) {            
            targetObject = (ITyped)referenceMethod.getTargetObject();            
            if(targetObject instanceof ThisReference) {              
              // The key uses calledMethod, which matches the element's target method while it is
              // corrected, so getMappedTargetObject finds the entry between correct and restore.
              TARGET_OBJECT_MAP.get().put(new Pair<>(methodCall, calledMethod), ThisReference.get(referenceMethod.getDeclaringType()));
            }            
          } else {
            // correct the new call path element.
            long flags = calledMethod.getFlags();
            // check if called method is constructor.
            if (calledMethod.isConstructor()) {
              // Forward entering is the first-reached end of a constructor reference, so the new
              // object is created here as temp = new Type before the call is simulated.
              if (element instanceof MethodEntering && forward) {
                
                IControlFlowElement cfe = element.getCfgElement();
                IModelGeneralType type = calledMethod.getDeclaringType().toGeneralType();
                IExpression allocationExpression = new AllocationExpression(type, null);
                SourceLocation sourceLocation = cfe.getSourceLocation();
                
                // Returns null when the element is not in a local scope; the method then leaves
                // before rewriting anything, so MAP stays empty.
                TemporaryVariable tempVariable = createNewTemporaryVariable(element, type, sourceLocation,
                  context.getSimulationState());
                if (tempVariable == null) {
                  return;
                }
                // Recorded so that the other end of the call and restorePathElement reuse the same
                // variable for this call and constructor.
                TEMPORARY_VARIABLES.get().put(new Pair<>(methodCall, calledMethod), tempVariable);
                
                Definition definition = new Definition(sourceLocation, tempVariable, allocationExpression, true,
                  false, null);
                RODefinition optimizedDefinition = new RODefinition(definition);
                optimizedDefinition.setContainingBlock(cfe.getContainingBlock());
                // Updates the context for the entered scope before the definition is simulated,
                // the same order restorePathElement uses for the forward exit assignment.
                ForwardSimulationDirection.INSTANCE.updateSimulationContextForEnteredScope(context,
                  optimizedDefinition, DummySimulatorExtension.INSTANCE);
                
                UDefinitionSimulator.simulateForward(optimizedDefinition, context);
                
                // set the allocation expression to make the variable
                // non-null.
                targetObject = tempVariable;
                // The constructor call itself defines nothing now; the result variable is assigned
                // from the temporary later, at forward exit in restorePathElement.
                definedVariable = null;
              } else if (element instanceof MethodExit && !forward) {
                // Backward exit is the first-reached end going backward, so the assignment result
                // = temp, which comes last in forward order, is simulated here backward, and only
                // when the call has a result variable.
                IControlFlowElement cfe = element.getCfgElement();
                IModelGeneralType type = calledMethod.getDeclaringType().toGeneralType();
                SourceLocation sourceLocation = cfe.getSourceLocation();
                
                TemporaryVariable tempVariable = createNewTemporaryVariable(element, type, sourceLocation,
                  context.getSimulationState());
                if (tempVariable == null) {
                  return;
                }
                TEMPORARY_VARIABLES.get().put(new Pair<>(methodCall, calledMethod), tempVariable);
                
                ILValue defVariable = methodCall.getBinaryDescriptor().getDefinedVariable();
                if (defVariable != null) {
                  Definition definition = new Definition(sourceLocation, defVariable, tempVariable, true,
                    false, null);
                  RODefinition optimizedDefinition = new RODefinition(definition);
                  UDefinitionSimulator.simulateBackward(optimizedDefinition, context);
                }
                
                targetObject = tempVariable;
                definedVariable = null;
              } else if ((element instanceof MethodExit && forward) || (element instanceof MethodEntering && !forward)) {
                // The second-reached end reuses the temporary made at the first end; a new one is
                // created only when none is recorded for this call and constructor.
                targetObject = TEMPORARY_VARIABLES.get().get(new Pair<>(methodCall, calledMethod));
                if (targetObject == null) {
                  IControlFlowElement cfe = element.getCfgElement();
                  IModelGeneralType type = calledMethod.getDeclaringType().toGeneralType();
                  SourceLocation sourceLocation = cfe.getSourceLocation();
                  
                  TemporaryVariable tempVariable = createNewTemporaryVariable(element, type, sourceLocation,
                    context.getSimulationState());
                  if (tempVariable == null) {
                    return;
                  }
                  TEMPORARY_VARIABLES.get().put(new Pair<>(methodCall, calledMethod), tempVariable);
                  
                  targetObject = tempVariable;
                }                
                definedVariable = null;
              }
            }
            // check if lambda reference method
            // or static.
            else if (UFlags.isLambdaMethod(flags) || !UFlags.isStatic(calledMethod.getFlags())) {
              // check if this reference exists.
              if (parameters.length == calledMethod.getParameterGeneralTypes().length + 1
                  && parameters[0] instanceof ITyped) {
                // Unbound receiver: when the descriptor carries one value more than the called
                // method declares and the first is typed, that value becomes the target. For
                // example, a called method with 1 parameter and 2 passed values leaves 1
                // parameter, with the first value as target.
                targetObject = (ITyped)parameters[0];
                parameters = Arrays.copyOfRange(parameters, 1, parameters.length);
              }
            } else {
              // set the method reference to null for static method
              // call.
              targetObject = null;
            }
          }
                                              
          if (methodCall instanceof ROControlFlowElement) {
            // The new accessed values are the parameters followed by the target, if any: 2
            // parameters and a target give 3 entries with the target at index 2, while a static
            // call gives 2.
            ISimpleExpression[] accessedValues = new ISimpleExpression[parameters.length
              + (targetObject != null ? 1 : 0)];
            System.arraycopy(parameters, 0, accessedValues, 0, parameters.length);
            if (targetObject != null) {
              accessedValues[parameters.length] = targetObject;
            }
                        
            // Each original is saved just before it is overwritten; every later field follows the
            // same save-then-set order, so restore has each replaced value.
            MAP.get().put(ACCESSED_VALUES, ((ROControlFlowElement)methodCall).getAccessedValues());
            ((ROControlFlowElement)methodCall).setAccessedValues(accessedValues);
          }
          
          MAP.get().put(TARGET_METHOD, methodCallElement.getTargetMethod());        
          // correct the new call path element.        
          methodCallElement.setTargetMethod(calledMethod);
          
          MAP.get().put(BINARY_DESCRIPTOR_TARGET_OBJECT, descriptor.getTargetObject());
          descriptor.setTargetObject(targetObject);
          
          MAP.get().put(BINARY_DESCRIPTOR_PARAMETERS, descriptor.getParameters());
          descriptor.setParameters(parameters);
          
          MAP.get().put(BINARY_DESCRIPTOR_TARGET_METHOD, descriptor.getTargetMethod());
          descriptor.setTargetMethod(calledMethod);
          
          MAP.get().put(BINARY_DESCRIPTOR_DEFINED_VARIABLE, descriptor.getDefinedVariable());
          descriptor.setDefinedVariable(definedVariable);
          
          // When the source descriptor equals the binary one, only the binary descriptor is
          // rewritten and no source keys are saved.
          if (!descriptor.equals(methodCall.getSourceDescriptor())) {
            descriptor = methodCall.getSourceDescriptor();

            MAP.get().put(SOURCE_DESCRIPTOR_TARGET_OBJECT, descriptor.getTargetObject());
            descriptor.setTargetObject(targetObject);
            
            MAP.get().put(SOURCE_DESCRIPTOR_PARAMETERS, descriptor.getParameters());
            descriptor.setParameters(parameters);
            
            MAP.get().put(SOURCE_DESCRIPTOR_TARGET_METHOD, descriptor.getTargetMethod());
            descriptor.setTargetMethod(calledMethod);
            
            MAP.get().put(SOURCE_DESCRIPTOR_DEFINED_VARIABLE, descriptor.getDefinedVariable());
            descriptor.setDefinedVariable(definedVariable);
          }         
        }
      }
    }
    // if error
    // simply don't do changes.
    catch (Exception e) {      
      return;
    }
  }
    
  /**
   * Creates a temporary of the given type in the element's local scope and appends it to the
   * scope's members; a scope with 3 members gets a 4-element array with the temporary last.
   * Returns null when the element's scope is not a LocalScope.
   */
  private static TemporaryVariable createNewTemporaryVariable(IPathElement element, IModelGeneralType type,
    SourceLocation location, PathSimulationState state) {
    VariableVisibilityScope elementScope = UPathElement.getElementScope(element);
    if (elementScope instanceof LocalScope) {
      LocalScope scope = (LocalScope)elementScope;  
      TemporaryVariable tempVariable = new TemporaryVariable(type, scope, location);

      IScopedVariable[] variables = scope.getMembers();
      IScopedVariable[] newVariables = Arrays.copyOf(variables, variables.length + 1);
      newVariables[variables.length] = tempVariable;
      scope.setMembers(newVariables);

      return tempVariable;  
    }
        
    return null;
  }

  /**
   * Restores method call path element after performing a correction by the method <code>correctPathElement</code>.
   * Allows to restore the original reference in the class {@link MethodCallPathElement}
   * 
   * @param context context of symbolic simulation including simulation state, direction of simulation,
   *                simulation parameters and others.
   * @param element path element to correct
   */
  static public void restorePathElement(ISimulationContext context, IPathElement element) {
    // With the switch off, values saved in MAP are not written back and stay there until the next
    // correction clears them.
    if (!SHOULD_CHANGE_ELEMENT.get()) {
      return;
    }
    // get method call path element.
    if (element instanceof MethodCallPathElement) {
      MethodCallPathElement methodCallElement = (MethodCallPathElement)element;
                        
      IMethodCall methodCall = methodCallElement.getMethodCall();
      
      // Saved values are written back only when non-null; a field whose original was null keeps
      // the value the correction set.
      if (MAP.get().size() > 0) {
        ISimpleExpression[] accessedValues = (ISimpleExpression[])MAP.get().get(ACCESSED_VALUES);
        if (accessedValues != null && methodCall instanceof ROControlFlowElement) {
          ((ROControlFlowElement)methodCall).setAccessedValues(accessedValues);          
        }

        IModelMethod targetMethod = (IModelMethod)MAP.get().get(TARGET_METHOD); 
        if (targetMethod != null) { 
          methodCallElement.setTargetMethod(targetMethod);
        }
        
        IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
        
        ITyped targetObject = (ITyped)MAP.get().get(BINARY_DESCRIPTOR_TARGET_OBJECT);
        if (targetObject != null) {
          descriptor.setTargetObject(targetObject);
        }
        
        ISimpleExpression[] parameters = (ISimpleExpression[])MAP.get().get(BINARY_DESCRIPTOR_PARAMETERS);
        if (parameters != null) {
          descriptor.setParameters(parameters);
        }
                
        targetMethod = (IModelMethod)MAP.get().get(BINARY_DESCRIPTOR_TARGET_METHOD);
        if (targetMethod != null) { 
          descriptor.setTargetMethod(targetMethod);
        }
       
        ILValue definedVariable = (ILValue)MAP.get().get(BINARY_DESCRIPTOR_DEFINED_VARIABLE);
        if (definedVariable != null) {
          descriptor.setDefinedVariable(definedVariable);
        }
                        
        // Source fields are saved only when that descriptor differed from the binary one;
        // otherwise each lookup below returns null and nothing is written.
        descriptor = methodCall.getSourceDescriptor();
        
        targetObject = (ITyped)MAP.get().get(SOURCE_DESCRIPTOR_TARGET_OBJECT);
        if (targetObject != null) {
          descriptor.setTargetObject(targetObject);
        }
        
        parameters = (ISimpleExpression[])MAP.get().get(SOURCE_DESCRIPTOR_PARAMETERS);
        if (parameters != null) {
          descriptor.setParameters(parameters);
        }
                
        targetMethod = (IModelMethod)MAP.get().get(SOURCE_DESCRIPTOR_TARGET_METHOD);
        if (targetMethod != null) { 
          descriptor.setTargetMethod(targetMethod);
        }
       
        definedVariable = (ILValue) MAP.get().get(SOURCE_DESCRIPTOR_DEFINED_VARIABLE) ;
        if (definedVariable != null) {
          descriptor.setDefinedVariable(definedVariable);
        }                
      } 
      
      // The write-back above must come first, because it restores the reference method as target
      // and the defined variable that the constructor case set to null, and the checks below rely
      // on both.
      boolean forward = context.getDirection().equals(ForwardSimulationDirection.INSTANCE);
      // check if model reference method exists.
      if (methodCallElement.getTargetMethod() instanceof IModelReferenceMethod) {        
        // get method model reference and method called by
        // this reference.
        IModelReferenceMethod referenceMethod = (IModelReferenceMethod)methodCallElement
          .getTargetMethod();
        IModelMethod calledMethod = referenceMethod.getCalledMethod();                
        
        // Found only for constructor references that were corrected earlier on this thread.
        TemporaryVariable tempVariable = TEMPORARY_VARIABLES.get().get(new Pair<>(methodCall, calledMethod));
        
        ILValue definedVariable = methodCall.getBinaryDescriptor().getDefinedVariable();  
        // Forward exit is the second-reached end, so the call's result variable is assigned the
        // temporary holding the new object, completing the temp = new Type done at forward
        // entering.
        if (tempVariable != null && definedVariable != null && element instanceof MethodExit && forward) {
          IControlFlowElement cfe = element.getCfgElement();
          SourceLocation sourceLocation = cfe.getSourceLocation();
          Definition definition = new Definition(sourceLocation, definedVariable, tempVariable, true, false, null);
          RODefinition optimizedDefinition = new RODefinition(definition);
          optimizedDefinition.setContainingBlock(cfe.getContainingBlock());
          ForwardSimulationDirection.INSTANCE.updateSimulationContextForEnteredScope(context,
            optimizedDefinition, DummySimulatorExtension.INSTANCE);
          
          UDefinitionSimulator.simulateForward(optimizedDefinition, context);
        } else if (tempVariable != null && element instanceof MethodEntering && !forward) {
          IControlFlowElement cfe = element.getCfgElement();
          IModelGeneralType type = calledMethod.getDeclaringType().toGeneralType();
          IExpression allocationExpression = new AllocationExpression(type, null);          
          SourceLocation sourceLocation = cfe.getSourceLocation();
          
          Definition definition = new Definition(sourceLocation, tempVariable, allocationExpression, true,
            false, null);
          RODefinition optimizedDefinition = new RODefinition(definition);
          optimizedDefinition.setContainingBlock(cfe.getContainingBlock());
          UDefinitionSimulator.simulateBackward(optimizedDefinition, context);
        }        
      }      
    }    
  }
  
  /**
   * Returns the this-reference recorded by correctPathElement for this call. The key uses the
   * element's current target method, so it matches only while the element is corrected and its
   * target is the called method; otherwise, or for other elements, the result is null.
   */
  static public ThisReference getMappedTargetObject(IPathElement element) {
    if (element instanceof MethodCallPathElement) {
      MethodCallPathElement methodPathElement = (MethodCallPathElement)element;
      return TARGET_OBJECT_MAP.get().get(new Pair<>(methodPathElement.getMethodCall(), methodPathElement.getTargetMethod()));
    }
    return null;
  }
  
  /**
   * Turns correction and restore on or off for the current thread only.
   */
  static public void setShouldChangeElement(boolean shouldChangeElement) {
    SHOULD_CHANGE_ELEMENT.set(shouldChangeElement);
  }
}
