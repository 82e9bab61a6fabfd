/*
 * Reports calls to functions listed in an unwanted-call model when they appear in a function
 * registered as a "thread_entry" handler or in a function reached from one. Whenever a simulated
 * element is the leader of a CFG, every method call in that CFG is checked against the model,
 * whether or not the current path reaches that call. Each match becomes a HandlerViolation whose
 * path is the registration entry, then the current call stack, then an entry into the matched
 * call.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.checker.rule.HandlerViolation;
import com.ellelia.xtest.flowanalysis.common.UCollections;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;
import java.util.Set;

public class CppThreadUnwantedFunctionCallEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    /**
     * Built from the UNWANTED_METHOD_CALL aspect of the model stream passed in, for example
     * "bd-trs-thrinit.xml" or "bd-trs-thrdstr.xml".
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _matcher;
    
    protected CppThreadUnwantedFunctionCallEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream model){
        super(parameters, descriptor);
        IModelInterpreter[] aModelInterpreters = {
            new SingleAffectedValueInterpreter(ModelAspectId.UNWANTED_METHOD_CALL, "unwanted_method_call")
            };
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] {model}, aModelInterpreters);
        _matcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.UNWANTED_METHOD_CALL));
    }
    
    /**
     * Hook that subclasses can override: returning false makes traverseCfg skip constructor calls
     * with zero arguments.
     */
    protected boolean canReportOnDefaultConstructor(){
        return true;
    }
    
    @Override
    protected ViolationDetector createViolationDetector(RuleState state){
        return new ThreadEntryViolationDetector(state);
    }
    
    private class ThreadEntryViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector{

        private final IMethodCall _registrationCall;
        
        protected ThreadEntryViolationDetector(RuleState ruleState){
            super(CppThreadUnwantedFunctionCallEnforcer.this, ruleState);
            // Takes the first "thread_entry" registration of the method holding the path's first
            // element; with none, _registrationCall stays null and nothing is ever reported.
            Set<IMethodCall> threadFunctionCalls = getPathBuildingEnvironment().getHandlersMap().getHandlerRegistrations(
                ruleState.getPath().getFirstPathElement().getCfgElement().getCfg().getMethod(), "thread_entry");
            if(!UCollections.isEmpty(threadFunctionCalls)){
                _registrationCall = threadFunctionCalls.iterator().next();
            }else{
                _registrationCall = null;
            }
        }
        
        @Override
        public void postSimulation(IPathElement element){
            super.postSimulation(element);
            if(_registrationCall == null){
                return;
            }
            // Scanning happens at the CFG leader so that each entered function is checked as a
            // whole; this class keeps no record of scanned CFGs.
            if(UControlFlowElement.isMethodLeader(element.getCfgElement())){
                traverseCfg(element.getCfgElement().getCfg());
            }
        }
        
        private void traverseCfg(IMethodCfg cfg) {
            for(IControlFlowElement cfe : cfg){
                if(!(cfe instanceof IMethodCall)) {
                    continue;
                }
                IMethodCall methodCall = ((IMethodCall)cfe);
                // For example, a zero-argument constructor call matched by the model is reported
                // by default but skipped when the hook returns false.
                if(isDefaultConstructor(methodCall) && !CppThreadUnwantedFunctionCallEnforcer.this.canReportOnDefaultConstructor()) {
                    continue;
                }
                if(_matcher.match(methodCall, methodCall.getTargetMethod())){
                    // The violation's last element is a new entry into the matched call, not the
                    // element currently being simulated.
                    tryToAddViolation(new MethodEntering(methodCall, methodCall.getTargetMethod()));
                }
            }
        }
        
        private boolean isDefaultConstructor(IMethodCall methodCall){
            // Counts only the call's parameters, so a constructor call with any argument never
            // counts as a default constructor.
            return methodCall.getTargetMethod().isConstructor() && methodCall.getParameters().length == 0;
        }
        
        /**
         * Pattern 0 is passed as the message without formatting, so no call name is inserted.
         */
        private void tryToAddViolation(MethodEntering element){
            IPathElement registrationElement = new MethodEntering(_registrationCall, _registrationCall.getTargetMethod());
            FlowPath violationPath = getShortenedPathWithThreadCreationPoint(registrationElement, element);
            final Violation violation = new HandlerViolation(new FinishedFlowPath(violationPath), 
                violationPath.getFirstElementPointer(), 
                CppThreadUnwantedFunctionCallEnforcer.this, 
                CppThreadUnwantedFunctionCallEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], 
                registrationElement);
            addViolation( violation );
        }
        
        /**
         * Unlike the data-race detector, the matched call element is always appended after the
         * call stack frames.
         */
        private FlowPath getShortenedPathWithThreadCreationPoint(IPathElement registrationElement, IPathElement methodCallElement){
            CallStack stack = getPath().getForwardContext().getCallStack();
            FlowPath violationPath = new FlowPath(registrationElement);
            for(MethodCallPathElement callStackElement : stack){
                violationPath.appendLast(callStackElement);
            }
            violationPath.appendLast(methodCallElement);
            return violationPath; 
        }
        
    }
}
