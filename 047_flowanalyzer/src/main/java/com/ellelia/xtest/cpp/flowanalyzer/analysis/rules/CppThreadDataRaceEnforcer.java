/*
 * Reports possible data races in functions registered as "thread_entry" handlers, checking each
 * simulated path element while no lock is held. An element is flagged when it uses a global
 * variable that is neither atomic nor matched by the "excluded" wildcard pattern, using message
 * pattern 0, or, if it is a method entry, when it calls a function matched by the unwanted-call
 * model, using pattern 1. initCfg scans a CFG the first time one of its elements is reached and
 * caches its used globals in _usedVariables and _analyzedCfgs, and postBuildPaths clears both
 * caches. Each violation path starts at the thread registration call, continues with the current
 * call stack and ends at the offending element.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.checker.rule.HandlerViolation;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.common.UCollections;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.CommonLockRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.ValueNotUsedVisitor;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.UMessage;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.UModelMatching;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CppThreadDataRaceEnforcer extends CommonLockRuleEnforcer {

    /**
     * Matches calls listed under the UNWANTED_METHOD_CALL aspect of the model stream given to the
     * constructor; drives the pattern-1 check.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _matcher;
    /**
     * The open and close matchers come from the mutex model and are used only to drop globals that
     * are arguments of lock calls.
     */
    private final AbstractMethodMatcher<ModelMethodDescriptor> _openLockMatcher;
    private final AbstractMethodMatcher<ModelMethodDescriptor> _closeLockMatcher;
    
    /**
     * Built from the "excluded" rule parameter; a global whose name it matches is never reported.
     */
    private final ISimpleMatcher<?> _excludedMatcher;
    
    /**
     * Maps an element to the globals it uses outside lock calls; only elements with at least one
     * such global get an entry, so a null lookup means nothing to check.
     */
    private Map<IControlFlowElement, Set<GlobalVariable>> _usedVariables = new HashMap<>();
    /**
     * CFGs already scanned by initCfg, so each CFG is scanned once until postBuildPaths clears the
     * caches.
     */
    private Set<IMethodCfg> _analyzedCfgs = new HashSet<>();
    
    public static final String EXCLUDED = "excluded";
    
    public CppThreadDataRaceEnforcer(MultithreadingRuleParameters multiThreadingParams, 
        ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream model){
        super(multiThreadingParams, parameters, descriptor);
        IModelInterpreter[] aModelInterpreters = {
            new SingleAffectedValueInterpreter(ModelAspectId.UNWANTED_METHOD_CALL, "unwanted_method_call")
            };
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] {model}, aModelInterpreters);
        _matcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.UNWANTED_METHOD_CALL));
        
        IModelersBuilder<ModelMethodDescriptor> lockBuilder = multiThreadingParams.getModelersBuilder(
            UModels.getXmlModels(ModelAspectId.MUTEX_MODEL));
        _openLockMatcher = lockBuilder.getModeler(ModelAspectId.OPEN_RESOURCE_MODEL);
        _closeLockMatcher = lockBuilder.getModeler(ModelAspectId.CLOSE_RESOURCE_MODEL);
        
        String sPattern = parameters.getStringValue(EXCLUDED);
        // The "wild:" prefix makes the parameter value a wildcard pattern, e.g. "g_*" would
        // exclude every global whose name starts with "g_".
        _excludedMatcher = (ISimpleMatcher<?>)UModelMatching.createSimpleMatcher( "wild:" + sPattern, true );
    }
    
    @Override
    protected void postBuildPaths(){
        super.postBuildPaths();
        // Clearing the caches once the paths are built makes the next run rescan CFGs instead of
        // reusing stale entries.
        _usedVariables.clear();
        _analyzedCfgs.clear();
    }
    
    @Override
    protected ViolationDetector createViolationDetector(RuleState state){
        return new CppThreadDataRaceViolationDetector(state);
    }
    
    @Override
    public IPresentationProvider getPresentationProvider( IViolation violation ){
      return new CppThreadDataRacePresentationProvider(violation);
    }
    
    private class CppThreadDataRaceViolationDetector extends CommonLockRuleViolationDetector{
        
        private final IMethodCall _registrationCall;
        
        protected CppThreadDataRaceViolationDetector(RuleState ruleState){
            super(ruleState);
            // Looks up the "thread_entry" registrations of the method holding the path's first
            // element; when there are several, the first in the set's iteration order is used as
            // the thread creation point.
            Set<IMethodCall> threadFunctionCalls = getPathBuildingEnvironment().getHandlersMap().getHandlerRegistrations(
                ruleState.getPath().getFirstPathElement().getCfgElement().getCfg().getMethod(), "thread_entry");
            if(!UCollections.isEmpty(threadFunctionCalls)){
                _registrationCall = threadFunctionCalls.iterator().next();
            }else{
                // A null registration turns postSimulation into a no-op, so paths outside thread
                // entry functions never report.
                _registrationCall = null;
            }
        }
        
        @Override
        public void postSimulation( IPathElement element ){
            // The base detector handles the element before these checks run.
            super.postSimulation( element );
            if(_registrationCall == null){
                return;
            }
            if(element instanceof MethodExit){
                return;
            }
            CommonLockRuleState ruleState = (CommonLockRuleState)getState();
            // Holding any lock suppresses both the global-variable check and the unwanted-call
            // check for this element.
            if(ruleState.getActualLocks().size() > 0){
                return;
            }
            // Lazy scan: the first element reached from a CFG triggers initCfg for the whole CFG.
            if(!_analyzedCfgs.contains(element.getCfgElement().getCfg())){
                initCfg(element.getCfgElement().getCfg());
            }
            Set<GlobalVariable> globalVariables = _usedVariables.get(element.getCfgElement());
            if(globalVariables != null){
                for(GlobalVariable globalVar : globalVariables){
                    // For example, an element reading a plain int global "counter" while no lock
                    // is held yields one violation with "counter" in pattern 0; an element using
                    // two such globals yields two violations.
                    if(!_excludedMatcher.matches(globalVar.getName()) && !UModelGeneralType.isAtomic(globalVar.getType())){
                        tryToAddViolation(element, 0, globalVar.getName());
                    }
                }
            }
            // Only method entries carry a call that the unwanted-call model can match.
            if(!(element instanceof MethodEntering)){
                return;
            }
            IMethodCall methodCall = ((MethodEntering)element).getMethodCall();
            if(_matcher.match(methodCall, methodCall.getTargetMethod())){
                tryToAddViolation(element, 1, methodCall.getTargetMethod().getName());
            }
        }
        
        /**
         * index selects the descriptor's error message pattern (0 for globals, 1 for calls) and
         * name is formatted into it.
         */
        private void tryToAddViolation(IPathElement element, int index, String name){
            // A synthetic entry into the registration call serves both as the first element of the
            // violation path and as the handler element of the HandlerViolation.
            IPathElement registrationElement = new MethodEntering(_registrationCall, _registrationCall.getTargetMethod());
            FlowPath violationPath = getShortenedPathWithThreadCreationPoint(registrationElement, element);
            String sMessage = UFormat.format(CppThreadDataRaceEnforcer.this.getDescriptor().getErrorMessagePatterns()[index], name);
            final Violation violation = new HandlerViolation(new FinishedFlowPath(violationPath), violationPath.getFirstElementPointer(), 
                CppThreadDataRaceEnforcer.this, sMessage, registrationElement);
            addViolation( violation );
        }
        
        /**
         * Builds the reported path as the registration entry, then each call stack frame in the
         * stack's iteration order, then the element itself unless it is a MethodEntering.
         */
        private FlowPath getShortenedPathWithThreadCreationPoint(IPathElement registrationElement, IPathElement element){
            CallStack stack = getPath().getForwardContext().getCallStack();
            FlowPath violationPath = new FlowPath(registrationElement);
            for(MethodCallPathElement callStackElement : stack){
                violationPath.appendLast(callStackElement);
            }
            if(!(element instanceof MethodEntering)){
                violationPath.appendLast(element);
            }
            return violationPath;
        }
        
    }
    
    /**
     * True when the method is matched by either the open-lock or the close-lock model.
     */
    private boolean isItLockMethodCall(IModelMethod method){
        return _openLockMatcher.match(method) || _closeLockMatcher.match(method);
    }
    
    /**
     * Decides whether an element's globals feed a lock call: either the element is itself a call,
     * or it defines a temporary whose chain of single successors reaches a call. The chain stops,
     * returning false, at any element without exactly one successor, and the visited set ends the
     * walk if the chain loops back on itself.
     */
    private boolean usedInLockMethodCall(IControlFlowElement element){
        if(element instanceof IMethodCall){
            return isItLockMethodCall(((IMethodCall)element).getTargetMethod());
        }
        if(element instanceof ISingleDefinition){
            ILValue variable = ((ISingleDefinition)element).getDefinedVariable();
            if(variable instanceof TemporaryVariable){
                // follow the single-successor chain to the call that consumes the temporary
                Set<IControlFlowElement> visited = new HashSet<>();
                while(element.getPossibleNextFlowElements().length == 1 && visited.add(element)){
                    element = element.getPossibleNextFlowElements()[0];
                    if(element instanceof IMethodCall){
                        return isItLockMethodCall(((IMethodCall)element).getTargetMethod());
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Collects, for each element of the CFG, the globals among the values reported used by
     * ValueNotUsedVisitor, stores non-empty sets in _usedVariables and then marks the CFG as
     * analysed.
     */
    private void initCfg(IMethodCfg cfg){
        for(IControlFlowElement element : cfg){
            final Set<GlobalVariable> usedGlobalVariables = new LinkedHashSet<>();
            new ValueNotUsedVisitor(true).getUsedValues( element ).stream()
            .filter(value -> (value instanceof GlobalVariable))
            .forEach(value -> {
                GlobalVariable global = (GlobalVariable)value;
                // The lock test depends only on the element, so either all of its globals are kept
                // or all are dropped.
                if(!usedInLockMethodCall(element)){
                    usedGlobalVariables.add(global);
                }
           });
            if(usedGlobalVariables.size() > 0){
                _usedVariables.put(element, usedGlobalVariables);
            }
        }
        _analyzedCfgs.add(cfg);
    }
    
    private class CppThreadDataRacePresentationProvider extends PredefinedPresentationProvider{
        
        protected CppThreadDataRacePresentationProvider(IViolation violation){
            super(violation, null, null);
        }
        
        @Override
        public String getCauseMessage( IViolation violation ) {
            return Messages.THREAD_DATA_RACE_CAUSE;
        }
        
        @Override
        public String getPointMessage( IViolation violation ){
            final int index = UMessage.getIndexOfMessage(CppThreadDataRaceEnforcer.this.getDescriptor().getErrorMessagePatterns(), violation.getErrorMessagePattern());
            // Pattern index 0 (a global variable) maps to the first point message; any other index
            // maps to the second.
            return (index == 0) ? Messages.THREAD_DATA_RACE_POINT_0 : Messages.THREAD_DATA_RACE_POINT_1;
        }
        
    }
}
