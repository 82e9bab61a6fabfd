/*
 * Simulates one control-flow path element during symbolic simulation, forward or backward, using
 * an executor that the simulation direction builds. Before each element,
 * initializeSimulationContext records the path element added just before it and clears any pending
 * exception; the inner executors read that element to decide what to do. A method call whose
 * entering and exit are adjacent on the path is treated as empty. Such a call is either handled by
 * a simulation model or modelled as unknown code that may overwrite whatever its parameters and
 * target object reach. The temporaries collector drops temporary variables, and their regions,
 * once no following element reads them.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.math.MutableBoolean;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.AssertExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BackwardMethodEnteringSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.ConditionalStatementExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.IfStatementExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.SwitchStatementExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.USimulationModel;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.OneElementChecker;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.PathElementVisitorAdapter;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.util.UMethodInfo;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.UModelType;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps two pieces of per-element state: the previously added path element, which drives the
 * empty-method and conditional handling, and the last exception reported during the element, which
 * throwException rethrows afterwards.
 */
public class PathElementSimulator extends ElementSimulator {

  
   /**
    * The direction-specific executor is wrapped in a OneElementChecker before being installed, so
    * each simulation pass goes through that checker.
    */
   public PathElementSimulator( SimulationDirection simulationDirection ) {
      super( simulationDirection );
      setExecutor( new OneElementChecker(createPathElementExecutor( simulationDirection )));
   }


   /**
    * Factory method for the path element executor.
    * @param simulationDirection simulation direction for which ForwardPathElementExecutor and BackwardPathElementExecutor should be created.
    * @return accordingly to the simulation direction, either ForwardPathElementExecutor or BackwardPathElementExecutor
    */
   protected final IPathElementVisitor createPathElementExecutor( SimulationDirection simulationDirection ) {
      // This simulator is passed to the direction, so the executor the direction builds can work
      // on this simulator's context and previous-element state.
      return simulationDirection.createPathElementExecutor( this );
   }

   @Override
   protected void initializeSimulationContext(
     ISimulationContext simulationContext,
     IFlowPathElementPointer  pathElement)
   {
      // The superclass runs first because the steps below use _context and _element, which the
      // check at the end of this method receives.
      super.initializeSimulationContext( simulationContext, pathElement );

      // The path direction decides which pointer counts as previously added; with none, the
      // previous element is null, and every null-guarded or instanceof check below then fails.
      final IFlowPathElementPointer  previous =
         _simulationDirection.getPathDirection().getPreviousAdded( pathElement );
      if( previous != null ) {
         _previousAddedPathElement = previous.getPathElement();
      } else {
         _previousAddedPathElement = null;
      }
      // Clearing the exception here stops an exception recorded for an earlier element from being
      // rethrown for this one.
      _exception = null;

      // The direction checks the pairing of the previous element and the current element before
      // any executor runs.
      _simulationDirection.checkPreviousAddedElement(
         _context, _previousAddedPathElement, _element );
   }

   @Override
   protected void throwException() throws ElementSimulatorException
   {
      // Does nothing when no exception was recorded; otherwise the recorded exception is wrapped
      // in an ElementSimulatorException.
      if( _exception != null ) {
         throw new ElementSimulatorException( _exception );
      }
   }


   @Override
   protected boolean isExceptionThrown() {
      return _exception != null;
   }


   /**
    * Only one exception is held, so a later report replaces an earlier one within the same
    * element.
    */
   @Override
   protected void exceptionThrown( SymbolicSimulationException exception ) {
      _exception = exception;
   }

   /**
    * Picks the executor from the runtime type of the conditional; any conditional that is neither
    * an if nor a switch statement is cast to IAssert, so any other kind would raise a
    * ClassCastException.
    */
   public static ConditionalStatementExecutor createExecutor( IConditional conditional ) {
      if( conditional instanceof IIfStatement ) {
         return new IfStatementExecutor( (IIfStatement)conditional );
      }
      if( conditional instanceof ISwitchStatement ) {
         return new SwitchStatementExecutor( (ISwitchStatement)conditional );
      }
      return new AssertExecutor( (IAssert)conditional );
   }

   /**
    * Forward executor that adds empty-method handling at method exits before delegating to the
    * generic forward executor.
    */
   public class ForwardPathElementExecutor extends ForwardElementExecutor
   {
      @Override
      public void visit( MethodExit element ) {
         // copy (possibly conditionally) the content of the returned variable to a fake region, so it can be checked later
         boolean bEmptyMethod = findAndExecuteSimulationModel( element, isEmptyMethod(element) );
         if( bEmptyMethod ) {
            // The returned value is copied into a fake region before the parameter contract is
            // applied and before executeEmptyMethod overwrites reachable regions with unknown
            // values.
            rememberReferenceToReturnedValue(element);
            UMethodInfo.applyParametersNonNullContract( _context.getSimulationState(), _context, element );
            executeEmptyMethod( element );
         } else {
            // A non-empty or model-handled method still gets the parameters' non-null contract
            // applied, but none of the empty-method handling.
            UMethodInfo.applyParametersNonNullContract( _context.getSimulationState(), _context, element );
         }
         // notify about simulation model execution no matter whether it was empty or not
         _context.getListener().methodModelSimulation( element );
         // The generic forward handling of the exit runs last, after all empty-method effects are
         // in place.
         super.visit( element );
         }


      /**
       * Searches the listener tree depth-first: a RuleListener supplies its provider directly, and
       * a composite returns the first non-null provider found among its sub-listeners; otherwise
       * the result is null.
       */
      private IMethodInfoProvider getMethodInfoProvider( ISimulationListener listener ) {
         if( listener instanceof RuleListener) {
            return ((RuleListener)listener).getMethodInfoProvider();
         }
         if( listener instanceof CompositeSimulationListener ) {
            for( ISimulationListener subListener:((CompositeSimulationListener)listener).getListeners()) {
               IMethodInfoProvider methodInfoProvider = getMethodInfoProvider( subListener );
               if( methodInfoProvider != null) {
                  return methodInfoProvider;
               }
            }
         }
         return null;
      }

      //same restrictions as for empty method in BackwardPathElementExecutor
      private boolean isEmptyMethod( MethodExit methodExit ) {
         // The method counts as empty only when the element added just before this exit is a
         // MethodEntering, meaning no body elements of the callee were simulated.
         if( !(_previousAddedPathElement instanceof MethodEntering )) {
            return false;
         }

         IMethodInfoProvider provider = getMethodInfoProvider(_context.getListener());
         IModelMethod target = methodExit.getTargetMethod();

         // When no provider or target method is available, the method still counts as empty.
         if( provider != null && target != null ) {
            IMethodCfg[] cfgs = provider.getMethodInfo( target ).getCfgs();
            // A single CFG without a leader makes the method count as not empty, even though its
            // exit directly follows its entering.
            if( cfgs.length == 1 && cfgs[0].getLeader() == null) {
               return false;
            }
         }
         return true;
      }

      private void rememberReferenceToReturnedValue( MethodExit methodExit) {
         // At the exit the callee's variables are still on top of the call stack, so the peek
         // returns the exited method's frame.
         IMethodVariables exitedMethodVariables = _context.getSimulationState().getEnvironment().peekCallStackVariables();
         // Constructors are skipped, so no fake region is made for them.
         if( UFlags.isConstructor(exitedMethodVariables.getMethod().getFlags())) {
            return;
         }
         // The store descriptor decides, per call, whether the return value has to be kept for
         // later checks.
         if( _context.getGuide().getBinaryMethodsExecutionMode().getMethodStoreDescriptor(
           methodExit, _context.getSimulationState() ).isReturnValueStored() ) {
            Region returnedRegion = exitedMethodVariables.getReturnedRegion();
            // Only a scalar returned region is copied; any other region kind is ignored here.
            if( returnedRegion instanceof ScalarRegion ) {
               ScalarRegion returnedScalarRegion = (ScalarRegion)returnedRegion;
               createFakeRegion( _context, returnedScalarRegion );
            }
         }
      }
   }

   /**
    * Finds the temporary variables whose last use is the visited element, and removes them after
    * the element has been simulated. preVisit resets the list, the visit methods fill it, and
    * postVisit consumes it, so the three must run in that order for each element.
    */
   public class TemporaryVariablesCollector extends PathElementVisitorAdapter {
      private final ArrayList<TemporaryVariable> _usedTemporaryVariables = new ArrayList<TemporaryVariable>(2);


      @Override
      public boolean preVisit(IPathElement element) {
         _usedTemporaryVariables.clear();
         // A conditional added just before this element consumed its control value, so that value
         // is checked against the elements that can follow the current one.
         if (_previousAddedPathElement instanceof IConditional) {
           add(((IConditional) _previousAddedPathElement).getControlValue(),element.getCfgElement());
         }
         return true;
      }

      @Override
      public void visit(IThrowStatement throwStatement) {
         add(throwStatement.getThrownValue(),throwStatement);
      }

      @Override
      public void visit(IReturnStatement returnStatement) {
         add(returnStatement.getReturnedValue(),returnStatement);
      }

      @Override
      public void visit(MethodExit methodExit) {
         final IMethodCall methodCall = methodExit.getMethodCall();
         // Every argument of the call is a candidate for release once the callee has returned.
         addAll(methodCall.getParameters(),methodCall);
         IModelMethod method = methodCall.getTargetMethod();
         // The target object is released for destructor calls. It is also released for
         // non-constructor calls that define a variable, whose return value is used, and whose
         // declaring type has no destructor.
         if (UFlags.isDestructor(method.getFlags()) || 
             (!UFlags.isConstructor(method.getFlags()) && methodExit.getDefinedVariable() != null
           && !UCfeFlags.testFlag( methodCall, UCfeFlags.RETURN_VALUE_UNUSED ) && 
           !hasDestructor(method.getDeclaringType()))) {
            add(methodCall.getTargetObject(),methodCall);
         }
      }
      
      /**
       * Returns false for a null type; otherwise true as soon as any method returned by getMethods
       * has the destructor flag.
       */
      private boolean hasDestructor(IModelType type) {
         if(type != null) {
            IModelMethod[] methods = type.getMethods();
            for(int i = 0; i < methods.length; i++) {
               if(UFlags.isDestructor(methods[i].getFlags())) {
                  return true;
               }
            }
         }
         return false;
      }

      @Override
      protected void visitDefinitionCfe(IDefinitionCfe definition) {
         IExpression definingExpression = definition.getDefiningExpression();
         // For an address-of definition, nothing from the defining expression is released, because
         // the pointer still refers to the temporary.
         if (definingExpression instanceof UnaryOperatorExpression) {
            UnaryOperatorExpression unaryOperatorExpression = (UnaryOperatorExpression) definingExpression;
            if (UnaryOperator.ADDRESS == unaryOperatorExpression.getOperator()) {
               return; // the address of a temporary is still used
            }
         }
         // For any other definition, every value read by the defining expression is a candidate
         // for release.
         addAll(definingExpression.getValues(), definition);
      }


      private void addAll(ISimpleExpression[] aValues, IControlFlowElement element) {
         for (ISimpleExpression aValue : aValues) {
            add(aValue,element);
         }
      }

      /**
       * Only temporaries without full-scope life are candidates; anything that is not a
       * TemporaryVariable is ignored.
       */
      private void add(ISimpleExpression returnedValue, IControlFlowElement element) {
         if( returnedValue instanceof TemporaryVariable ) {
            TemporaryVariable temporary = (TemporaryVariable)returnedValue;
            if( !temporary.hasFullScopeLife() ) {
               // A temporary is kept if any possible next flow element reads it. Only direct
               // successors are checked, not later elements.
               for (IControlFlowElement nextElement : element.getPossibleNextFlowElements()) {
                  for (ISimpleExpression expression : nextElement.getAccessedValues()) {
                     if (temporary.equals(expression)){
                        return; //temporary variable is still used after this element, so keep it
                     }
                  }
               }
               _usedTemporaryVariables.add( temporary );
            }
         }
      }


      @Override
      public void postVisit(IPathElement element) {
         // An element flagged as having temporaries used later skips all removals, even though the
         // list was filled during the visit.
         if (UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.TEMPORARIES_USED_LATER)) {
            return;
         }
         // The frame whose bindings are removed depends on the element kind, so temporaries are
         // looked up in the method that owns them.
         MethodVariables methodVariables = getEnclosingMethodVariables( element );
         // remove all variables marked as not needed, and the regions behind them
         int size = _usedTemporaryVariables.size();
         // The size is read once; postVisit does not add to the list, so the bound stays valid.
         for (int i=0; i<size; i++) {
            ISimpleLValue temporaryVariable = _usedTemporaryVariables.get( i );
            final Region region = methodVariables.getRegion( temporaryVariable );
            // A temporary with no region in the frame has nothing to remove and is skipped.
            if( region != null ) {
               // Listeners hear about every removal before it happens. The variable binding and
               // the region are dropped only if the guide allows it.
               if( _context.getGuide().canBeRemoved( region ) ) {
                  _context.getListener().preRegionRemoval( region );
                  methodVariables.removeVariable( temporaryVariable );
                  _context.getSimulationState().removeRegion(region, _context, temporaryVariable);
               }
            }
         }
      }

      /**
       * At a MethodEntering the frame below the top of the call stack is used, so the stack must
       * hold at least two frames there; at every other element the top frame is used.
       */
      private MethodVariables getEnclosingMethodVariables( IPathElement processedElement ) {
         Environment environment = _context.getSimulationState().getEnvironment();
         if( processedElement instanceof MethodEntering) {
            ArrayList stack = environment.getCallsStackVariables();
            return (MethodVariables)stack.get(stack.size() -2);
         } else {
            return (MethodVariables)environment.peekCallStackVariables();
         }
      }
   }

   /**
    * Backward executor that adds empty-method handling at method enterings, parameter binding at
    * parameter scope ends, and conditional execution.
    */
   public class BackwardPathElementExecutor extends BackwardElementExecutor
   {
      @Override
      public void visit(MethodEntering methodEntering)
      {
         // When a simulation model exists, listeners are told before anything is simulated, and
         // the flag records that this notification already happened.
         boolean handledBySimulationModel = false;
         if(USimulationModel.hasSimulationModel( methodEntering, _context.getGuide().getMethodInfoProvider())) {
            _context.getListener().methodModelSimulation( methodEntering );
            handledBySimulationModel = true;
         }

         // The non-null contract for parameters is applied before any empty-method effects.
         UMethodInfo.applyParametersNonNullContract( _context.getSimulationState(), _context, methodEntering );
         // Going backward, the exit is added before the entering, so a MethodExit as the previous
         // element means no body elements lie between them.
         final boolean bEmptyMethod = findAndExecuteSimulationModel( methodEntering, _previousAddedPathElement instanceof MethodExit );
         if( bEmptyMethod ) {
            executeEmptyMethod( methodEntering );
         }
         if( !handledBySimulationModel ) {
            // listeners are notified only once per method entering
            _context.getListener().methodModelSimulation( methodEntering );
         }

         // The cast is valid because bEmptyMethod can only be true when the previous element is a
         // MethodExit, which was the argument passed to findAndExecuteSimulationModel.
         if(bEmptyMethod && ((MethodExit)_previousAddedPathElement).getDefinedVariable() != null) {
            // the returned value of an empty method becomes unknown
            IMethodVariables exitedMethodVariables = _context.getSimulationState().getEnvironment().peekCallStackVariables();
            final Region returnedRegion = exitedMethodVariables.getReturnedRegion();
            Value prevValue = _context.getSimulationState().getValue(returnedRegion);
            if(prevValue != null) {
               // Every region that refers to the old returned value is reported as holding the
               // unknown value, before the returned region's own assignment is reported.
               for (final Region refRegion : _context.getSimulationState().getReferringRegions(prevValue)) {
                  _context.getListener().regionValueKnown(
                     refRegion, _UNKNOWN_VALUE );
               }
            }
            // Only the listener is notified; the stored value of the returned region is not
            // changed here. Flag 4L is the same one that assignUnknownValues adds when it reports
            // a successful assignment.
            _context.getListener().regionAssignment(
               returnedRegion, _UNKNOWN_VALUE,
               RegionAssignmentInfo.getOrCreate( 4L ));
         }

         super.visit(methodEntering);
      }


      @Override
      public void visit(IScopeEnd scopeEnd)
      {
         // The generic scope-end handling runs before any parameters are bound.
         super.visit(scopeEnd);

         final VariableVisibilityScope scope = scopeEnd.getScope();
         if (scope instanceof MethodParameterScope) {
            // scope end bound to a parameter scope ends a method activation, so its parameters are bound here
            if(!(_previousAddedPathElement instanceof MethodExit))
               return;
            final MethodExit methodExit = (MethodExit)_previousAddedPathElement;
            final MethodParameterScope methodParameterScope = (MethodParameterScope)scope;

            // Parameters are bound from the exited call into the parameter scope, using this
            // executor's extension.
            BackwardMethodEnteringSimulator.bindParameters(_context,methodExit,methodParameterScope,_extension );
         }
      }

      public void visitConditional( IConditional conditional ) {
         // The conditional's executor is given the previously added element; without one, as at
         // the start of a path, nothing is executed.
         if (_previousAddedPathElement != null) {
            createExecutor(conditional).execute(_context, _previousAddedPathElement);
         }
      }
   }

   /**
    * Returns true only for an empty method that no simulation model handled. Example: empty and
    * models enabled, with processSimulationModel returning true, gives false; empty with models
    * disabled gives true; a non-empty method always gives false, and no model is tried.
    */
   private boolean findAndExecuteSimulationModel(
     MethodCallPathElement methodElement,
     boolean bEmptyMethod )
   {
      if( !bEmptyMethod ) {
         return false;
      }

      // Simulation models are consulted only when the binary-methods execution mode asks for them.
      if( _context.getGuide().getBinaryMethodsExecutionMode().executeSimulationModel()) {
         if( USimulationModel.processSimulationModel( methodElement, _context)) {
            return false; // a simulation model handled the call, so the method is not treated as empty
         }
      }
      return true;
   }

   /**
    * Models a call whose body was not simulated. Stored arguments are copied to fake regions, and
    * regions reachable through arguments and through the target object receive unknown values. A
    * const model, a list of value-retaining type names from the simulator extension, and a
    * tri-state flag limit what is overwritten.
    */
   void executeEmptyMethod( MethodCallPathElement methodCallPathElement ) {
      // The meter is stopped in the finally block, so time is recorded even on the early return
      // for calls without a usable target.
      _EXECUTE_EMPTY_PM.start();
      try {
         final IMethodDescriptor constDescriptor = UMethodInfo.getMethodDescriptor(
            methodCallPathElement, ModelAspectId.CONST_MODEL,
            _context.getGuide().getMethodInfoProvider() );

         final IMethodCall methodCall = methodCallPathElement.getMethodCall();
         // The top call-stack frame supplies the actual argument regions and the target object
         // region of this call.
         IMethodVariables variables = _context.getSimulationState().getEnvironment().peekCallStackVariables();
         final Region[] parameters = variables.getActualParameterRegions();

         final ISimpleExpression[] parameterExpressions = methodCall.getParameters();

         final IModelGeneralType[] aParameterGeneralTypes = methodCall.getTargetMethod().getParameterGeneralTypes();

         final BinaryMethodsExecutionMode binariesExecutionMode = _context.getGuide().getBinaryMethodsExecutionMode();
         final String[] aSafelyTypes = FAExtensions.getSimulatorExtension().getTypesRetainingValueWhenPassedToUnknownMethod();

         // A null result means no explicit choice; shouldAssignUnknownValues then decides from the
         // parameter type.
         final Boolean assignUnknownValuesToParams = binariesExecutionMode.assignUnknownValuesToParams( methodCallPathElement );
         final IMethodStoreDescriptor methodStoreDescriptor = binariesExecutionMode.getMethodStoreDescriptor(
           methodCallPathElement, _context.getSimulationState() );

         // Arguments are indexed by position into the actual parameter regions, so that array must
         // have at least as many entries as the call has arguments.
         for (int i = 0; i < parameterExpressions.length; i++) {
            handleParameter( parameterExpressions[i], constDescriptor, parameters, aParameterGeneralTypes, methodStoreDescriptor,
               aSafelyTypes, assignUnknownValuesToParams, i);
         }

         //this object
         ITyped target = methodCall.getTargetObject();
         if( !(target instanceof ILValue) || constDescriptor.getThisValueDescriptor().isAffected()) { // skip calls without a target object or methods that we know do not modify their target
            return;
         }

         final ILValue targetObjectLValue = (ILValue)target;
         final Region targetObjectRegion = variables.getTargetObjectRegion();

         // The enum ordinal model applies only to targets whose type belongs to the java dialect.
         if ("java".equals(targetObjectLValue.getType().getLanguageDialect().getId())) {
            applyEnumOrdinalModel(methodCall, targetObjectRegion, variables.getReturnedRegion());
         }

         Region targetObjectReferenceTarget = null;
         // A scalar target holds a reference, so the object behind it is what receives unknown
         // values.
         if( targetObjectRegion instanceof ScalarRegion ) {
            targetObjectReferenceTarget =
               USimulationStateReading.getReferenceTarget( _context.getSimulationState(), targetObjectRegion );
         } else {
            // in BackwardsSimulation we start from exit-element, variables are not assigned in the regions
            targetObjectReferenceTarget = targetObjectRegion; 
         }
         // Only a structure-typed target whose type is not in the value-retaining list has its
         // fields overwritten.
         if( targetObjectReferenceTarget instanceof StructureRegion &&
           !isSafelyType( targetObjectLValue.getType(), aSafelyTypes )) {
            assignUnknownValuesToThisFields( targetObjectLValue, (StructureRegion)targetObjectReferenceTarget,
               assignUnknownValuesToParams, getType(methodCallPathElement));
         }
      } finally {
         _EXECUTE_EMPTY_PM.stop();
      }
   }

   /**
    * For a no-argument ordinal() call on an enum-typed scalar target holding an unknown value, the
    * call derives facts about the returned int. It uses the globals whose regions hold that same
    * value, or values asserted unequal to it.
    */
   private void applyEnumOrdinalModel( IMethodCall methodCall, Region targetRegion, Region returnedRegion ) {
      if( targetRegion instanceof ScalarRegion &&
        returnedRegion instanceof ScalarRegion ) {
         ScalarRegion scalarRegion = (ScalarRegion)targetRegion;
         if( scalarRegion.getType().getSimpleType() == null || !UFlags.isEnum( scalarRegion.getType().getSimpleType().getFlags())) {
            return;
         }
         IModelMethod targetMethod = methodCall.getTargetMethod();
         // A name match plus an empty parameter list is enough; the declaring type of the method
         // is not checked.
         if(targetMethod.getParameterGeneralTypeNames().length == 0 && "ordinal".equals(targetMethod.getName())) {
            Value value = USimulationStateReading.getRegionValue(_context.getSimulationState(), targetRegion);
            if(value instanceof UnknownValue) {
               EnumOrdinalVisitor visitor = new EnumOrdinalVisitor((UnknownValue)value);
               // Analyzing all globals is not ideal, SimulationState should provide better method
               _context.getSimulationState().getEnvironment().globals().visitSimpleLValueRegionPairs( visitor );
               IModelGeneralType intType = ((ScalarRegion)returnedRegion).getType();
               // Example: if the global constant at field position 2 holds the target's value, the
               // returned region is set to the integer constant 2.
               if( visitor._intEqual != null ) {
                  _context.getSimulationState().setValue( returnedRegion,
                    IntegerConstant.get(intType, BigInteger.valueOf( visitor._intEqual.intValue() )));
               }
               // The value is read again, so the not-equal facts are added only when no exact
               // index was found and the result is still unknown.
               Value retValue = USimulationState.getRegionValue( _context, returnedRegion );
               if( retValue instanceof UnknownValue ) {
                  // Example: with the target known unequal to the constants at positions 0 and 3,
                  // the returned value is asserted not equal to 0 and not equal to 3.
                  for(Integer intNotEqual : visitor._intNotEqual ) {
                     _context.getSimulationState().assertNotEquality( _context, (UnknownValue)retValue,
                       IntegerConstant.get(intType, BigInteger.valueOf( intNotEqual.intValue() )));
                  }
               }
            }
         }
      }

   }

   /**
    * Visits global variable and region pairs, and records the field position of the global holding
    * the watched unknown value, plus the positions of globals holding values asserted unequal to
    * it.
    */
   private final class EnumOrdinalVisitor implements ISimpleLValueRegionVisitor {
      private Integer _intEqual = null;
      /**
       * A TreeSet keeps the unequal positions unique and in ascending order.
       */
      private Set<Integer> _intNotEqual = new TreeSet<Integer>();
      private final UnknownValue _value;
      private Set<Value> _valuesNotEqual = new HashSet<Value >();

      private EnumOrdinalVisitor( UnknownValue value ) {
         _value = value;
         // From each NotEqualAssertion about the value, the operand on the other side is kept, so
         // the set holds the values known to differ from it.
         for( IFact fact: _context.getSimulationState().getFacts( _value )) {
            if( fact instanceof NotEqualAssertion ) {
               NotEqualAssertion assertion = (NotEqualAssertion)fact;
               _valuesNotEqual.add( _value.equals( assertion.getFirstOperand() )?
                 assertion.getSecondOperand(): assertion.getFirstOperand() );
            }
         }
      }

      /**
       * Returns the position of the first field whose name equals the variable's name, counted
       * across getFields() of the variable's simple type. The result is null when the type is not
       * simple or no field matches.
       */
      private Integer findEnumValue( GlobalVariable variable ) {
         Integer index = 0;
         IModelGeneralType type = variable.getType();
         if( type.isSimple()) {
            for( IModelField field: type.getSimpleType().getFields()) {
               if(field.getName().equals( variable.getName())) {
                  return index;
               }
               index++;
            }
         }
         return null;
      }

      @Override
      public void visit( ISimpleLValue variable, Region region ) {
         Value value = USimulationStateReading.getRegionValue(_context.getSimulationState(),region);
         // The cast assumes that every lvalue supplied while visiting the globals is a
         // GlobalVariable.
         Integer val = findEnumValue( (GlobalVariable)variable );
         // Globals without a value, or that match no field, are ignored.
         if(value == null || val == null){
            return;
         }
         if( value.equals(_value)) {
            // If several globals hold the watched value, the last one visited decides the
            // position.
            _intEqual = val;
         }
         else if(_valuesNotEqual.contains( value )){
            _intNotEqual.add( val );
         }
      }
   }

   /**
    * The path element's own target method is preferred; the method call's target is the fallback
    * when the element has none.
    */
   private static IModelType getType(MethodCallPathElement pathElement) {
      IModelMethod method = pathElement.getTargetMethod();
      if (method != null) {
         return method.getDeclaringType();
      }
      return pathElement.getMethodCall().getTargetMethod().getDeclaringType();
   }

   /**
    * Overwrites the non-final, non-const fields of the target object, for the fields of its
    * declaring type and of every supertype.
    */
   private void assignUnknownValuesToThisFields( ILValue targetObjectLValue, StructureRegion targetObjectRegion,
     Boolean assignUnknownValuesToParams, IModelType type )
   {
      final IModelGeneralType parameterType = targetObjectLValue.getType();

      // With isTargetObject true and no explicit mode, only a pointer-to-constant type stops the
      // overwrite.
      if( !shouldAssignUnknownValues( parameterType, true, assignUnknownValuesToParams ) ) {
         return;
      }
      assignUnknownValuesToFieldsOfType(targetObjectRegion, type);
      for (IModelType supertype : type.getAllSupertypes()){
         assignUnknownValuesToFieldsOfType(targetObjectRegion, supertype);
      }
   }

   private void assignUnknownValuesToFieldsOfType(StructureRegion targetObjectRegion, IModelType type) {
      for( IModelField field : type.getFields()) {
         if( !UFlags.isFinal( field.getFlags()) && !UFlags.isConst( field.getFlags() ) ) {
            // When the guide wants unused fields initialized, the state supplies each field's
            // region; otherwise only field regions already present on the structure are touched.
            if( _context.getGuide().initializeNotUsedFields() ) {
               final Region fieldRegion = _context.getSimulationState().getFieldRegion(targetObjectRegion, field);
               assignUnknownValues( fieldRegion, _context );
            } else {
               final Region fieldRegion = targetObjectRegion.getFieldRegion(field);
               if( fieldRegion != null ) {
                  assignUnknownValues( fieldRegion, _context );
               }
            }
         }
      }
   }

   /**
    * Handles one call argument: stores a snapshot when the store descriptor asks for it, then
    * overwrites what the argument reaches, within the limits set by the type and the const model.
    */
   private void handleParameter(final ISimpleExpression parameterExpression,
                                final IMethodDescriptor constDescriptor,
                                final Region /*nullable*/[] parameters,
                                final IModelGeneralType[] aParameterGeneralTypes,
                                final IMethodStoreDescriptor methodStoreDescriptor,
                                final String[] aSafelyTypes,
                                final Boolean assignUnknownValuesToParams,
                                final int index ) {
      // Non-lvalue arguments such as constants cannot be changed by the callee and are skipped.
      if( !(parameterExpression instanceof ILValue) ) {
         return;
      }

      final ILValue parameterLValue = (ILValue) parameterExpression;
      final Region actualParameterRegion = parameters[index];
      // Arguments past the declared parameter list fall back to the type of the argument
      // expression.
      final IModelGeneralType parameterType = index < aParameterGeneralTypes.length ? aParameterGeneralTypes[index] : parameterLValue.getType();

      if ( methodStoreDescriptor.isParameterValueStored(index) ) {
         // A scalar argument gets a fake copy reported through regionCopy; any other region gets a
         // fresh reference from which a fake region is built.
         if( actualParameterRegion instanceof ScalarRegion ) {
            _context.getListener().regionCopy( actualParameterRegion, createFakeRegion( _context, (ScalarRegion)actualParameterRegion ) );
         } else {
            Value referenceToParameter = _context.getSimulationState().createReference( actualParameterRegion );
            FakeRegionsFactory.create( referenceToParameter, parameterType, _context.getSimulationState()  );
         }
      }

      final Region referenceTarget = USimulationStateReading.getReferenceTarget( _context.getSimulationState(), actualParameterRegion );
      StructureRegion structParameterRegion = null;
      if( referenceTarget != null ) {

         // Because && binds tighter than ||, a referenced array whose value provider is known is
         // overwritten even when the type is value-retaining or the const model marks the
         // parameter as unaffected. Flag 16L is later combined with 4L into 20L.
         if (!isSafelyType(parameterType, aSafelyTypes) &&
           ( parameterType != null && shouldAssignUnknownValues(parameterType, false, assignUnknownValuesToParams) && 
           !constDescriptor.getParameterDescriptor( index ).isAffected()) ||
           (referenceTarget instanceof ArrayRegion &&
             !USimulationState.isUnknown( ((ArrayRegion)referenceTarget).getValueProvider() )
           )) {
            assignUnknownValues( referenceTarget, new HashSet<Region>(), _context, 16L );
         } else if (!isSafelyType(parameterType, aSafelyTypes) && referenceTarget instanceof StructureRegion) {
            structParameterRegion = (StructureRegion)referenceTarget;
         }
      } else {
         // Without a reference target, a structure passed directly as the argument is still
         // examined field by field.
         if( actualParameterRegion instanceof StructureRegion ) {
            structParameterRegion = (StructureRegion) actualParameterRegion;
         }
      }
      if( structParameterRegion != null ) {
         // The loop runs over a copy of the keys, so changes to the structure's sub-regions during
         // the loop cannot disturb it.
         for( final IModelField structField : new HashSet<IModelField>( structParameterRegion.getSubRegionKeys() ) ) {
            final IModelGeneralType fieldType = structField.getGeneralType();
            final Region fieldRegion = structParameterRegion.getFieldRegion( structField );
            final Region fieldReferenceTarget =
               USimulationStateReading.getReferenceTarget( _context.getSimulationState(), fieldRegion );
            // The same test as for the argument, but without the const-model check; a field
            // holding a known-valued array is always overwritten.
            if( fieldReferenceTarget != null &&
              ( !isSafelyType(fieldType, aSafelyTypes) && shouldAssignUnknownValues( fieldType, false, assignUnknownValuesToParams) ||
                (fieldReferenceTarget instanceof ArrayRegion &&
                  !USimulationState.isUnknown( ((ArrayRegion)fieldReferenceTarget).getValueProvider() )
                )) ) {
               assignUnknownValues( fieldReferenceTarget, new HashSet<Region>(), _context, 16L );
            }
         }
      }
   }

   /**
    * Returns true when the simple type's fully qualified name is in the list, or, for a by-ref
    * type, when its element type is listed. For example, a by-ref parameter to a listed type
    * counts as listed. A null type returns false.
    */
   private static boolean isSafelyType( IModelGeneralType modelGeneralType, String[] aSafelyTypes ) {
      if( modelGeneralType == null ) {
         return false;
      }
      final IModelType simpleType = modelGeneralType.getSimpleType();
      if( simpleType != null ) {
         for (String safelyType : aSafelyTypes) {
            if (safelyType.equals( UModelType.getFullyQualifiedName(simpleType) )) {
               return true;
            }
         }
      }
      return modelGeneralType.isByRef() && isSafelyType( modelGeneralType.getElementType(), aSafelyTypes );
   }


   /**
    * Walks a region graph and gives unknown values to what it reaches, sharing one visited set and
    * one success flag. The flag only ever turns false. Once the guide refuses to remove any
    * region, the regions visited after that keep their values and bindings.
    */
   private static class AssignUnknownValuesRegionVisitor implements IRegionVisitor {

      private final ISimulationContext _context;
      private final MutableBoolean _shouldAssignUnknownValue;
      private final Set<Region> _visited;

      private AssignUnknownValuesRegionVisitor( ISimulationContext context,
        MutableBoolean shouldAssignUnknownValue, Set<Region> visited ) {
         _context = context;
         _shouldAssignUnknownValue = shouldAssignUnknownValue;
         _visited = visited;
      }

      @Override
      public void visitStructureRegion( final StructureRegion region )
      {
         // A structure with no type is left entirely untouched.
         RefineableType refineableType = region.getType();
         if( refineableType == null ) {
            return;
         }

         // An insertion-ordered copy of the sub-regions is iterated because field regions are
         // unbound and removed inside the loop.
         for( final Region subRegion : new LinkedHashSet<Region>( region.getSubRegions() ))
         {
           final Set<SubRegionBinding> bindings =
                 _context.getSimulationState()._subRegionBindingMap.getSubRegionBindings( subRegion );
            if( bindings == null) {
               continue;
            }

            for( final SubRegionBinding binding : bindings ) {
               final Region fieldRegion = binding.getRegion();
               if( binding instanceof FieldBinding ) {
                  // Should not affect final and const fields
                  final long flags = ((FieldBinding)binding).getSourceField().getFlags();
                  // Final and const fields keep their regions and values.
                  if( UFlags.isFinal( flags )|| UFlags.isConst( flags )) {
                     continue;
                  }
               }
               if (_context.getGuide().canBeRemoved(fieldRegion)) {
                  _shouldAssignUnknownValue.and( assignUnknownValues( fieldRegion, _visited, _context ) );
                  // A field region is unbound and removed only while the shared flag is still true
                  // after its own recursive assignment.
                  if( _shouldAssignUnknownValue.getValue()) {
                     _context.getSimulationState()._subRegionBindingMap.removeSubRegion( binding.getContainingRegion(), fieldRegion );
                     SimulationState.removeRegion( fieldRegion, _context );
                  }

               } else {
                  _shouldAssignUnknownValue.setValue( false );
               }
            }
         }
      }

      @Override
      public void visitScalarRegion( ScalarRegion region )
      {
         final Region regionReferenceTarget = USimulationStateReading.getReferenceTarget(
           _context.getSimulationState(),region );
         // The target of the reference is processed first, so everything the scalar points to is
         // handled before the scalar loses its own value.
         if( regionReferenceTarget != null ) {
            // the recursive call assigns unknown values to the referenced regions as well
            _shouldAssignUnknownValue.and( assignUnknownValues( regionReferenceTarget, _visited, _context ) );
         }
         // A null value is passed, so after the direction's assignment step the scalar keeps no
         // value at all.
         assignUnknownValue( region, null );
      }

      @Override
      public void visitArrayRegion( ArrayRegion region )
      {
         // All-or-nothing check: if any element region cannot be removed, the array is returned
         // unchanged and the shared flag is left as it was.
         boolean canBeRemoved = true;
         for( Region subRegion: region.getSubRegions() ) {
            if( !_context.getGuide().canBeRemoved( subRegion)){
               canBeRemoved = false;
               break;
            }
         }

         if( !canBeRemoved ) {
            return;
         }

         _context.getSimulationState()._subRegionBindingMap.removeSubRegions( region, new SubRegionBindingMap.ISubRegionBindingRemovalVisitor() {
            @Override
            public void visit( SubRegionBinding binding ) {
               ((MultiMap)_context.getSimulationState()._indexArraysMap).remove( binding.getSubRegionKey());
               Region elementRegion =  binding.getRegion();
               // An element the guide refuses to remove stays in place and turns the shared flag
               // false for the rest of this traversal.
               if( _context.getGuide().canBeRemoved( elementRegion ) ) {
                  _shouldAssignUnknownValue.and( assignUnknownValues( elementRegion, _visited, _context ) );
                  if ( _shouldAssignUnknownValue.getValue() ) {
                     _context.getSimulationState()._subRegionBindingMap.removeSubRegion( binding.getContainingRegion(), elementRegion );
                     _context.getListener().subRegionBindingRemoval( binding );
                     SimulationState.removeRegion( elementRegion, _context );
                  }
               } else {
                  _shouldAssignUnknownValue.setValue(false);
               }
            }
         });
         // After its elements are gone, the array itself receives a fresh unknown value from the
         // simulation state.
         assignUnknownValue( region, _context.getSimulationState().createUnknownValue() );
      }

      private void assignUnknownValue( Region region, UnknownValue value ) {
         // Nothing is assigned once any part of the traversal has failed.
         if( !_shouldAssignUnknownValue.getValue()) {
            return;
         }
         //skip region that has no known value
         if( _context.getSimulationState().getValue( region) == null ) {
            return;
         }

         // Do not let region keep reference to anything
         _context.getDirection().executeNewValueAssignment(_context, value, region );
         // The value is cleared after the direction-specific assignment, so the region ends up
         // holding no value and no reference.
         _context.getSimulationState().setValue( region, null, _context );
      }
   }

   /**
    * Public entry point that starts a traversal with an empty visited set and no extra assignment
    * flags.
    */
   public static void assignUnknownValues( final Region referenceTarget, final ISimulationContext context )
   {
      assignUnknownValues( referenceTarget, new HashSet<Region>(), context );
   }

   private static boolean assignUnknownValues(
     final Region referenceTarget,
     final Set<Region> visited,
     final ISimulationContext context)
   {
      return assignUnknownValues( referenceTarget, visited, context, 0L );
   }

   private static boolean assignUnknownValues(
     final Region referenceTarget, 
     final Set<Region> visited,
     final ISimulationContext context,
     long regionAssignementInfoFlags)
   {
      // A region that was already visited returns true, so cycles end the recursion without
      // vetoing the caller's assignment.
      if( !visited.add( referenceTarget )) {
         return true; // it was already visited once
      }

      final MutableBoolean shouldAssignUnknownValue = new MutableBoolean( true );
      final IRegionVisitor visitor = new AssignUnknownValuesRegionVisitor( context, shouldAssignUnknownValue, visited );
      referenceTarget.accept( visitor );
      if( shouldAssignUnknownValue.getValue()) {
         // On success, flag 4L is added to the caller's flags before the listener is told; for
         // example, 16L from handleParameter is reported as 20L.
         regionAssignementInfoFlags |= 4L;
         context.getListener().regionAssignment(
            referenceTarget, _UNKNOWN_VALUE, RegionAssignmentInfo.getOrCreate( regionAssignementInfoFlags ));
      }
      // The result is combined by callers through MutableBoolean.and, so one failing region makes
      // the enclosing traversal fail.
      return shouldAssignUnknownValue.getValue();
   }

   private static boolean shouldAssignUnknownValues( IModelGeneralType parameterType,
                                                     boolean isTargetObject,
                                                     Boolean assignUnknownValuesToParams) {

      // A pointer to constant is never overwritten, whatever the mode says.
      if( UModelGeneralType.isPointerToConstant( parameterType ) ) {
         return false;
      }

      // Without an explicit mode, target objects, pointers, by-ref types and reference types are
      // overwritten; an explicit mode overrides this for every type except pointers to constant.
      if( assignUnknownValuesToParams == null ) {
         return isTargetObject || UModelGeneralType.isPointerOrByRef( parameterType ) || parameterType.isReference();
      } else {
         return assignUnknownValuesToParams.booleanValue();
      }

   }

   /**
    * Creates a fake region of the same type holding the original region's current value, as a
    * snapshot that later changes to the original do not touch.
    */
   private static ScalarRegion createFakeRegion(ISimulationContext context, ScalarRegion originalRegion) {
      Value regionValue = USimulationState.getRegionValue( context, originalRegion );
      return FakeRegionsFactory.create( regionValue, originalRegion.getType(), context.getSimulationState() );
   }

   /**
    * Shared unknown value used only in listener notifications; the simulation state itself is
    * given fresh unknown values or null.
    */
   private static final Value _UNKNOWN_VALUE = new UnknownValue();

   /**
    * Meter that times executeEmptyMethod.
    */
   private static final PerformanceMeter _EXECUTE_EMPTY_PM = UProfiler.getMeter( "PathElementSimulator.executeEmptyMethod" );

   /**
    * Set for each element in initializeSimulationContext and read by the inner executors and the
    * temporaries collector.
    */
   private IPathElement _previousAddedPathElement = null;
   /**
    * Recorded by exceptionThrown and cleared at the start of each element.
    */
   private SymbolicSimulationException _exception = null;
}
