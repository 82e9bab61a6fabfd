/*
 * Walks the values that a method call may change, as told by a method descriptor, and hands each
 * resulting region (or constant) to an IExpressionValueVisitor. At a call site, the call's
 * parameter expressions, target object and defined variable are resolved to regions in the
 * simulation state; all the public call-site overloads end in the protected nine-argument
 * visitAffectedValues. The inside-of-method path instead reads the callee's regions from
 * peekCallStackVariables. For each value, an LValueDescriptor picks the value itself, the target
 * it references, or nothing. The three constructor flags decide which values are visited and how a
 * referenced target is obtained; the getAffectedRegions helpers gather the results with an
 * ExpressionValueRegionsCollector.
 */
package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;

import java.util.Collection;

public class AffectedValuesTraverser
{

  /**
   * When false, neither parameters nor the target object are visited, on either path.
   */
  private final boolean _visitParametersAndThisValue;
  /**
   * When false, neither the defined variable nor the returned region is visited.
   */
  private final boolean _visitReturnedValue;
  /**
   * Selects how a dereferenced target is reached: true asks USimulationState for an array
   * reference target; false first initializes the reference as non-null and then reads its target.
   */
  private final boolean _initializeReferenceTargetAsArray;

  public AffectedValuesTraverser( boolean visitParametersAndThisValue,
                                  boolean visitReturnedValue,
                                  boolean initializeReferenceTargetAsArray )
  {
    _visitParametersAndThisValue = visitParametersAndThisValue;
    _visitReturnedValue = visitReturnedValue;
    _initializeReferenceTargetAsArray = initializeReferenceTargetAsArray;
  }

  /**
   * Unwraps the call from the path element; the chain below fixes onlyMutableValues to false.
   */
  public void visitAffectedValues( IExpressionValueVisitor visitor,
                                   MethodCallPathElement methodCallElement,
                                   ISimulationContext context,
                                   boolean bUseExactParameterValueFromSimulationState,
                                   IMethodDescriptor descriptor )
  {
    visitAffectedValues( visitor, methodCallElement.getMethodCall(), descriptor, context,
                         bUseExactParameterValueFromSimulationState );
  }

  public void visitAffectedValues( IExpressionValueVisitor visitor,
                                   IMethodCall methodCall,
                                   IMethodDescriptor descriptor,
                                   ISimulationContext context,
                                   boolean bUseExactParameterValueFromSimulationState )
  {
    // onlyMutableValues is false here, so constants and values of immutable type are visited as
    // well.
    visitAffectedValues( visitor, methodCall, descriptor, context,
                         bUseExactParameterValueFromSimulationState, false );
  }

  @SuppressWarnings( "unchecked" )
  public void visitAffectedValues( IMethodCallMatcher<? extends IMethodDescriptor> matcher,
                                   IExpressionValueVisitor visitor,
                                   MethodCallPathElement methodCallElement,
                                   ISimulationContext context,
                                   boolean bUseExactParameterValueFromSimulationState )
  {
    IMethodCall methodCall = methodCallElement.getMethodCall();
    // The matcher resolves the descriptor from the call, its own target method and the current
    // simulation state. A null result makes the traversal return without visiting anything.
    IMethodDescriptor descriptor =
      matcher.getAssociatedObject( methodCall, methodCall.getTargetMethod(),
                                   context.getSimulationState() );
    visitAffectedValues( visitor, methodCallElement, context, bUseExactParameterValueFromSimulationState,
                         descriptor );
  }

  public final void visitAffectedValues( IExpressionValueVisitor visitor,
                                         IMethodCall methodCall,
                                         IMethodDescriptor descriptor,
                                         ISimulationContext context,
                                         boolean bUseExactParameterValueFromSimulationState,
                                         boolean onlyMutableValues )
  {
    // Splits the call into the pieces the traversal needs. This overload is final, so subclasses
    // hook the protected nine-argument form instead.
    visitAffectedValues( visitor, methodCall.getTargetMethod(),
                         methodCall.getParameters(),
                         methodCall.getTargetObject(),
                         methodCall.getDefinedVariable(),
                         descriptor, context, bUseExactParameterValueFromSimulationState, onlyMutableValues );
  }

  /**
   * Give a chance for subclasses to transform the descriptor.
   */
  protected IMethodDescriptor.LValueDescriptor getDescriptor( IMethodDescriptor.LValueDescriptor original )
  {
    // Identity by default. On the call-site path, getAffectedRegion and visitParameterValue apply
    // this hook before checking affectedness. visitAffectedValuesInsideOfMethod and its helpers in
    // this class read descriptors without it.
    return original;
  }

  public void visitAffectedValuesInsideOfMethod( IExpressionValueVisitor visitor,
                                                 IMethodCall methodCall,
                                                 IMethodDescriptor descriptor,
                                                 ISimulationContext context,
                                                 boolean bUseExactParameterValueFromSimulationState,
                                                 boolean onlyMutableValues )
  {
    // No descriptor means nothing is known to be affected.
    if( descriptor == null )
    {
      return;
    }
    PathSimulationState simulationState = context.getSimulationState();
    // Regions come from the topmost call-stack variables rather than from the call's expressions,
    // so the callee's frame must be on top when this runs. The call itself is used only for its
    // target method's flags.
    IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
    if( _visitParametersAndThisValue )
    {
      Region[] parameters = variables.getActualParameterRegions();
      // Index i selects both the actual parameter region and the parameter descriptor, so
      // descriptor positions must line up with the actual parameters.
      for( int i = 0; i < parameters.length; i++ )
      {
        // Constant and null parameter values are handled directly instead of through their regions.
        if( bUseExactParameterValueFromSimulationState && descriptor.getParameterDescriptor( i ).isAffected() )
        {
          //If the parameter is immutable (for example, a constant) then we can use the parameter expression directly instead of the
          //region
          IExpression value = simulationState.getValue( parameters[ i ] );
          // With onlyMutableValues, a constant is not visited here. It falls through to the region
          // visit below, where an immutable scalar region can still be filtered out.
          if( !onlyMutableValues && value instanceof Constant )
          {
           visitor.visit( (Constant)value );
           continue;
          }
          else if( value instanceof NullReference )
          {
            //if the value is NULL then no need to visit the parameters region
            continue;
          }
        }

        // Non-affected parameters also reach this call; for them, getAffectedRegionInsideOfMethod
        // yields null when the descriptor has no effect at all.
        visitAffectedRegionsInsideOfMethod( visitor, descriptor.getParameterDescriptor( i ), parameters[ i ],
                                            context, onlyMutableValues );
      }
      Region targetObject = variables.getTargetObjectRegion();
      // With onlyMutableValues, the target object is kept only when its region is not an immutable
      // scalar or the method has constructor flags. A constructor's target therefore counts as
      // changeable even when its type is immutable.
      if( targetObject != null && ( !onlyMutableValues || canChangeTargetObjectState( targetObject, methodCall.getTargetMethod() ) ) )
      {
        visitAffectedRegionsInsideOfMethod( visitor, descriptor.getThisValueDescriptor(), targetObject, context,
                                            onlyMutableValues );
      }
    }
    if( _visitReturnedValue )
    {
      Region definedVariable = variables.getReturnedRegion();
      if( definedVariable != null )
      {
        // return value is not immutable
        visitAffectedRegionsInsideOfMethod( visitor, descriptor.getReturnedValueDescriptor(), definedVariable, context,
                                            false );
      }
    }
  }

  private static boolean canChangeTargetObjectState( Region targetObject, IModelMethod method )
  {
    // Compound regions never count as immutable here, because isImmutable only inspects scalar
    // regions.
    return !isImmutable( targetObject ) || UFlags.isConstructor( method.getFlags() );
  }

  public Collection<Region> getAffectedRegions( IMethodCall methodCall,
                                                   IMethodDescriptor descriptor,
                                                   ISimulationContext context )
  {
    ExpressionValueRegionsCollector visitor = new ExpressionValueRegionsCollector();
    // Exact values are read from the simulation state, so a parameter whose current value is a
    // Constant goes to visit(Constant) as well as to its region.
    visitAffectedValues( visitor, methodCall, descriptor, context, true );
    return visitor.getVisitedRegions();
  }

  public Collection<Region> getAffectedRegions( ParameterScope parametersScope,
                                                   IMethodDescriptor descriptor,
                                                   ISimulationContext context )
  {
    ExpressionValueRegionsCollector visitor = new ExpressionValueRegionsCollector();
    // A parameter scope has no target object and no defined variable, so only parameters are
    // visited, whatever _visitReturnedValue says.
    visitAffectedValues( visitor, parametersScope.getMethod(),
                         parametersScope.getParameters(), null, null,
                         descriptor, context, true, false );
    return visitor.getVisitedRegions();
  }

  public Region[] getAffectedRegionsArray( IMethodCall methodCall,
                                               IMethodDescriptor descriptor,
                                               ISimulationContext context )
  {
    Collection<Region> result = getAffectedRegions( methodCall, descriptor, context );
    // Same traversal as getAffectedRegions, copied into an array sized to the collection.
    return result.toArray( new Region[ result.size() ] );
  }

  public Collection<Region> getAffectedRegionsInsideOfMethod( IMethodCall methodCall,
                                                                 IMethodDescriptor descriptor,
                                                                 ISimulationContext context )
  {
    ExpressionValueRegionsCollector visitor = new ExpressionValueRegionsCollector();
    // Uses neither exact parameter values nor the mutability filter, so constants and immutable
    // regions are all collected.
    visitAffectedValuesInsideOfMethod( visitor, methodCall, descriptor, context, false, false );
    return visitor.getVisitedRegions();
  }

  @SuppressWarnings( "deprecation" )
  public Collection<Region> getAffectedRegions( IMethodCallMatcher<IMethodDescriptor> matcher,
                                                   MethodCallPathElement element,
                                                   ISimulationContext context )
  {
    IMethodCall methodCall = element.getMethodCall();
    // The target method comes from the path element here, while the matcher-based
    // visitAffectedValues above takes it from the call.
    IMethodDescriptor descriptor =
      matcher.getAssociatedObject( methodCall, element.getTargetMethod(),
                                   context.getSimulationState() );
    return getAffectedRegions( methodCall, descriptor, context );
  }

  protected void visitAffectedValues( IExpressionValueVisitor visitor,
                                      IModelMethod method,
                                      ISimpleExpression[] aParameters,
                                      ITyped targetObject,
                                      ILValue definedVariable,
                                      IMethodDescriptor descriptor,
                                      ISimulationContext context,
                                      boolean bUseExactParameterValueFromSimulationState,
                                      boolean onlyMutableValues )
  {
    if( descriptor == null )
    {
      return;
    }
    if( _visitParametersAndThisValue )
    {
      // Each parameter's descriptor passes through getLValueDescriptorForParameter, which may
      // replace it with NOT_AFFECTED on a failed-call path.
      for( int i = 0; i < aParameters.length; i++ )
      {
        IMethodDescriptor.LValueDescriptor paramDescriptor = getLValueDescriptorForParameter( descriptor, i, context );
        visitParameterValue( aParameters[ i ], paramDescriptor, visitor, context,
                             bUseExactParameterValueFromSimulationState, onlyMutableValues );
      }
      // Only an ILValue target object has a region to visit. Under onlyMutableValues,
      // UTypes.canChangeTargetObjectState decides whether it stays.
      if( targetObject instanceof ILValue && ( !onlyMutableValues || UTypes.canChangeTargetObjectState( targetObject, method ) ) )
      {
        visitAffectedRegions( visitor, descriptor.getThisValueDescriptor(), (ILValue)targetObject, context,
                              onlyMutableValues );
      }
    }
    if( _visitReturnedValue && definedVariable != null )
    {
      IMethodDescriptor.LValueDescriptor returnedValueDescriptor =
        descriptor.getReturnedValueDescriptor();
      IModelGeneralType type = definedVariable.getType();
      // Example: a custom resource descriptor marks the returned value deref-affected, but the
      // defined variable's type is neither by-ref, pointer nor reference. The descriptor becomes
      // AFFECTED, so the variable's own region is visited instead of a dereferenced target.
      if( descriptor instanceof ResourceMethodDescriptor &&  // do not apply the actual-to-formal mapping for custom descriptors
          ( (ResourceMethodDescriptor)descriptor ).isCustom() &&
          returnedValueDescriptor.isDerefAffected() &&
          !type.isByRef() && !type.isPointer() && !type.isReference() ) {

        returnedValueDescriptor = IMethodDescriptor.LValueDescriptor.AFFECTED;
      }

      // return value is not immutable
      visitAffectedRegions( visitor, returnedValueDescriptor, definedVariable, context, false );
    }
  }

  /**
   * Returns either {@link IMethodDescriptor.LValueDescriptor#NOT_AFFECTED} or descriptor for parameter
   * depending on if the method is currently failed.
   */
  private IMethodDescriptor.LValueDescriptor getLValueDescriptorForParameter( IMethodDescriptor descriptor,
                                                                              int paramIndex,
                                                                              ISimulationContext context )
  {
    // Example: on a path flagged FUNCTION_FAILED, a parameter whose constraint prints as "==0"
    // becomes NOT_AFFECTED. A parameter without a constraint keeps its descriptor.
    if( isMethodFailed( context ) &&
        !isParameterAffectedWhenMethodFailed( descriptor, paramIndex ))
    {
      return IMethodDescriptor.LValueDescriptor.NOT_AFFECTED;
    }
    return descriptor.getParameterDescriptor( paramIndex );
  }

  /**
   * Returns 'true' if the current path element is flagged as following a failed method call.
   */
  private boolean isMethodFailed( ISimulationContext context )
  {
    // The flag is read from the CFG element behind the context's current path element, not from
    // the call being traversed.
    IFlowPathElementPointer currElement = context.getCurrentElement();
    return UCfeFlags.testFlag( currElement.getPathElement().getCfgElement(),
                               UCfeFlags.FUNCTION_FAILED );
  }

  private boolean isParameterAffectedWhenMethodFailed( IMethodDescriptor descriptor, int paramIndex )
  {
    // Only resource descriptors carry parameter constraints; any other descriptor leaves
    // paramConstraint null and so keeps the parameter affected.
    ILValueConstraint paramConstraint = null;
    if( descriptor instanceof ResourceMethodDescriptor ) {
      paramConstraint = ((ResourceMethodDescriptor) descriptor).getParameterConstraint( paramIndex );
    }
    if( paramConstraint == null ) {
      return true;
    }

    // "==0" means parameter can only be 0 when pre-conditions are met, so this case is ignored.
    return !paramConstraint.toString().equals( "==0" );
  }

  private void visitParameterValue( ISimpleExpression parameter,
                                    IMethodDescriptor.LValueDescriptor paramDescriptor,
                                    IExpressionValueVisitor visitor,
                                    ISimulationContext context,
                                    boolean bUseExactParameterValueFromSimulationState,
                                    boolean onlyMutableValues )
  {
    // The transformed descriptor decides the constant shortcut. The raw paramDescriptor is what
    // goes on to visitAffectedRegions, which applies getDescriptor again itself.
    if( getDescriptor( paramDescriptor ).isAffected() )
    {
      IExpression value = parameter;
      // Without exact values, only a parameter expression that is itself a Constant takes the
      // shortcut below.
      if( bUseExactParameterValueFromSimulationState )
      {
        value = USimulationStateReading.getValue( context.getSimulationState(),
                                                  parameter );
      }
      //If the parameter is immutable (for example, a constant) then we can use the parameter expression directly instead of the
      //region
      if( !onlyMutableValues && value instanceof Constant )
      {
        visitor.visit( (Constant)value );
        // If the value of current parameter is Constant, the region of the parameter
        // is visited as well.
        if( parameter instanceof ILValue )
        {
          Region region = USimulationStateReading.getRegion( context.getSimulationState(), (ILValue)parameter );
          if( region != null )
          {
            visitor.visit( region );
          }
        }
        return;
      }
    }
    // Reached for non-affected parameters, for non-constant values and under onlyMutableValues. A
    // non-lvalue that is not a constant is skipped entirely.
    if( parameter instanceof ILValue )
    {
      visitAffectedRegions( visitor, paramDescriptor, (ILValue)parameter, context, onlyMutableValues );
    }
  }

  protected final Region getAffectedRegion( IMethodDescriptor.LValueDescriptor descriptor,
                                            ISimulationContext context,
                                            Region region )
  {
    // Resolution rules: null when nothing is affected; the region itself when its current value is
    // a null reference; the referenced target when the descriptor is deref-affected and the region
    // is scalar; otherwise the region unchanged.
    descriptor = getDescriptor( descriptor );
    if( !descriptor.areAnyAffected() )
    {
      /*
       * Parameter is not affected
       */
      return null;
    }
    Value value = USimulationStateReading.getRegionValue( context.getSimulationState(), region );
    // A null reference has no target, so its own region is returned even when the descriptor asks
    // for the dereference.
    if( value instanceof NullReference )
    {
      /*
       * Parameter value is NULL.
       */
      return region;
    }
    // TODO rewrite it in a iterative manner
    if( descriptor.isDerefAffected() && region instanceof ScalarRegion )
    {
      // get parameter region dereference
      region = dereferAndGetRegion( (ScalarRegion)region, context, region );
    }
    else if( isDoubleDerefAffected( descriptor ) && region instanceof ScalarRegion )
    {
      // parameter in descriptor can match to double deref expression
      // get parameter region dereference at first level
      Region derefRegion = dereferAndGetRegion( (ScalarRegion)region, context, region );
      if( derefRegion instanceof ScalarRegion )
      {
        // try to get next dereference
        region = dereferAndGetRegion( (ScalarRegion)derefRegion, context, derefRegion );
      }
    }
    return region;
  }

  private Region dereferAndGetRegion( ScalarRegion scalarRegion,
                                      ISimulationContext context,
                                      Region region )
  {
    // Callers pass the same region as scalarRegion and region; region is what is returned when no
    // target is taken.
    IModelGeneralType type = scalarRegion.getType();
    if( _initializeReferenceTargetAsArray )
    {
      // In array mode, only array, pointer, by-ref or primitive types are replaced by the array
      // reference target. Any other type returns the passed region unchanged.
      if( UModelGeneralType.isArrayOrPointerOrByRef( type ) || type.isPrimitive() )
      {
        // only array/pointer/by-ref references are initialized as arrays;
        // primitive types are treated as array store/load RHS
        region = USimulationState.getArrayReferenceTarget( context, scalarRegion );
      }
    }
    else
    {
      // The reference is forced to non-null before its target is read, so the read finds a target
      // instead of a possible null.
      USimulationState.initializeNonNullReference( context, scalarRegion );
      // need to get region of the reference *value* because the target may be a free reference from selective symbolic approach,
      // which doesn't have a region
      region = USimulationStateReading.getReferenceTarget( context.getSimulationState(), region );
    }
    return region;
  }

  protected void visitRegion( IExpressionValueVisitor visitor,
                              Region region,
                              IMethodDescriptor.LValueDescriptor descriptor,
                              ISimulationContext context )
  {
    // The descriptor and context go unused here; they are passed so that overrides can follow the
    // region further, as the sub-region traverser does.
    visitor.visit( region );
  }

  private void visitAffectedRegionsInsideOfMethod( IExpressionValueVisitor visitor,
                                                   IMethodDescriptor.LValueDescriptor descriptor,
                                                   Region lvalue,
                                                   ISimulationContext context,
                                                   boolean onlyMutableValues )
  {
    Region parameterRegion = getAffectedRegionInsideOfMethod( descriptor, lvalue, context, onlyMutableValues );
    if( parameterRegion != null )
    {
      // The resolved region is visited first; for a deref-affected descriptor this is the
      // referenced target.
      visitRegion( visitor, parameterRegion, descriptor, context );
    }
    // The original region is visited as well when it differs from the resolved one, its own value
    // is affected, and it is not dropped as immutable. Example: an affected, deref-affected,
    // non-null scalar pointer yields its target and then the pointer region itself.
    if( lvalue != null && !lvalue.equals( parameterRegion ) && descriptor.isAffected() &&
        !( onlyMutableValues && isImmutable( lvalue ) ) )
    {
      visitRegion( visitor, lvalue, descriptor, context );
    }
  }

  private void visitAffectedRegions( IExpressionValueVisitor visitor,
                                     IMethodDescriptor.LValueDescriptor descriptor,
                                     ILValue lvalue,
                                     ISimulationContext context,
                                     boolean onlyMutableValues )
  {
    // Unlike the inside-of-method form, only the resolved region is visited; the lvalue's own
    // region is not added next to a dereferenced target.
    Region parameterRegion = getAffectedRegion( descriptor, lvalue, context, onlyMutableValues );
    if( parameterRegion != null )
    {
      visitRegion( visitor, parameterRegion, descriptor, context );
    }
  }

  /**
   * @param onlyMutableValues - if true, return null for affected immutable values
   */
  private Region getAffectedRegion( IMethodDescriptor.LValueDescriptor descriptor,
                                    ILValue value,
                                    ISimulationContext context,
                                    boolean onlyMutableValues )
  {
    descriptor = getDescriptor( descriptor );
    if( !descriptor.areAnyAffected() )
    {
      /*
       * Parameter is not affected
       */
      return null;
    }
    // The lvalue is first turned into its region in the simulation state; the protected overload
    // then resolves that region.
    Region region = USimulationState.getRegionNoListening( context, value );
    region = getAffectedRegion( descriptor, context, region );
    descriptor = getDescriptor( descriptor );
    // Immutability is tested on the lvalue's declared type, not on the resolved region. Example:
    // an affected value of immutable type under onlyMutableValues yields null, even when its
    // target was resolved.
    if( descriptor.isAffected() && onlyMutableValues && UTypes.isImmutable( value.getType() ) )
    {
      return null;
    }
    else
    {
      return region;
    }
  }

  /**
   * @param onlyMutableValues - if true, return null for affected immutable values
   */
  private Region getAffectedRegionInsideOfMethod( IMethodDescriptor.LValueDescriptor descriptor,
                                                  Region region,
                                                  ISimulationContext context,
                                                  boolean onlyMutableValues )
  {
    if( !descriptor.areAnyAffected()   )
    {
      /*
       * Parameter is not affected
       */
      return null;
    }
    // Dereferencing applies only to scalar regions; compound regions are returned as they are.
    if( descriptor.isDerefAffected() &&  region instanceof ScalarRegion )
    {
      SimulationState simulationState = context.getSimulationState();
      Value referenceValue = USimulationState.getRegionValue( context, region );
      // If a value may be NULL, don't return the region.
      // Return null and let the checker think that the descriptor has no effect.
      if( referenceValue.mayRepresentNull() )
      {
        return null;
      }
      if( _initializeReferenceTargetAsArray )
      {
        region = USimulationState.getArrayReferenceTarget( context, (ScalarRegion)region );
      }
      else
      {
        USimulationState.initializeNonNullReference( context, (ScalarRegion)region );
        // need to get region of the reference *value* because the target may be a free reference from selective symbolic approach,
        // which doesn't have a region
        region = USimulationStateReading.getReferenceTarget( simulationState, region );
      }
    }

    // Here immutability is tested on the resolved region, so a dereferenced target is judged by
    // its own type.
    if( descriptor.isAffected() && onlyMutableValues && isImmutable( region ) )
    {
      return null;
    }

    return region;
  }

  private static boolean isImmutable( Region region )
  {
    // Only scalar regions carry a type that can be checked; any other region is treated as
    // mutable.
    if( region instanceof ScalarRegion )
    {
      return UTypes.isImmutable( ( (ScalarRegion)region ).getType() );
    }
    else
    {
      return false;
    }
  }

  /**
   * Shared instance that visits parameters and the target object, not returned values, and reaches
   * targets as arrays. Its fields are final and it keeps no per-call state.
   */
  public static final AffectedValuesTraverser PARAMETERS_THIS_TRAVERSER =
    new AffectedValuesTraverser( true, false, true );
  /**
   * Shared instance that visits parameters, the target object and returned values, reaching
   * targets as arrays.
   */
  public static final AffectedValuesTraverser ALL_TRAVERSER =
    new AffectedValuesTraverser( true, true, true );

  /**
   * The descriptors of the language model tell only whether a value itself or the data it points
   * to is affected; none describes a second level of dereference.
   */
  private static boolean isDoubleDerefAffected( IMethodDescriptor.LValueDescriptor descriptor ) {
    return false;
  }
}
