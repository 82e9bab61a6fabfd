/*
 * Reports recursion by recording each entering of the start method seen while simulating paths
 * that begin at that method, storing each as an enter/exit pair in one violation path shared by
 * the enforcer. After the paths are built, a single violation naming the method is reported if
 * anything was recorded. The shared path is reset when analysis of the current suspicious point
 * finishes. When the recursive entering has no source location, the innermost caller on the
 * forward call stack that has one is recorded instead.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.MultiplePathsWithSameCausePresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Rule which enforces finding recursive function calls.
 * 
 */
public class RecursiveFunctionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer{
    
    /**
     * Shared by all detectors of the current point, created lazily on the first recorded recursive
     * call and reset to null when that point finishes; whether it is non-null decides whether
     * anything is reported.
     */
    private FlowPath _violationPath = null;
    
    public RecursiveFunctionRuleEnforcer(ParameterizableMap params, IRuleDescriptor rule){
        super(params, rule);
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState ruleState) {
        return new RecursiveFunctionViolationDetector(ruleState);
    }
    
    /**
     * All recorded calls are presented as alternative paths sharing the same cause.
     */
    @Override
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        return new MultiplePathsWithSameCausePresentationProvider(violation.getPath());
    }
    
    /**
     * The reported method name comes from the violation path's first element, the same start
     * element the simulated paths share.
     */
    @Override
    protected void postBuildPaths() {
        super.postBuildPaths();
        
        // ignore the rest if no violation paths
        if(null == _violationPath){
            return;
        }
        
        final String errMsg = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], 
                new Object[]{_violationPath.getFirstPathElement().getCfgElement().getCfg().getMethod().getName()});
        final Violation violation = new Violation(this._violationPath, 
                _violationPath.getViolationBeginningPointer(), this, errMsg, 'P');
        
        reportViolation(violation);
    }
    
    /**
     * Clearing here stops recursion found at one point from being reported again for the next
     * point.
     */
    @Override
    public void notifySuspiciousPointAnalysisFinished(final IControlFlowElement pointOfInteret){
        super.notifySuspiciousPointAnalysisFinished(pointOfInteret);
        
        this._violationPath = null;
    }
    
    /**
     * Get the last MethodEnter with source location including current enter
     * 
     * @param pathWithForwardContext path whose forward call stack is searched
     * @param current the entering checked first
     * @return the found entering, or null if none has a source location
     */
    public static MethodEntering getLastEnterWithSourceLocation(
            final FlowPath pathWithForwardContext,
            final MethodEntering current){
        
        if(current.getCfgElement().getSourceLocation() != null){
            return current;
        }
        
        // The call stack is scanned from its top (last index) down, so the innermost frame with a
        // location wins: with three frames where index 2 lacks one and index 1 has one, index 1 is
        // returned, cast to MethodEntering.
        final CallStack pathCallStack = pathWithForwardContext.getForwardContext()
                .getCallStack();

        // search backward
        for(int i = pathCallStack.size() - 1; i >= 0; i--){
            if(pathCallStack.get(i).getCfgElement().getSourceLocation() != null){
                return (MethodEntering) pathCallStack.get(i);
            }
        }

        return null;
    }
    
    private final class RecursiveFunctionViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector{

        RecursiveFunctionViolationDetector(RuleState ruleState) {
            super(ruleState);
        }

        /**
         * Linear scan using equals, so its cost grows with the length of the violation path.
         */
        private boolean contains(final FlowPath path, final IPathElement pathElement){
            IFlowPathIterator iter = path.iterator();
            while(iter.hasNext()){
                if(pathElement.equals(iter.next()))
                    return true;
            }
            
            return false;
        }
        
        /**
         * Any entering along the path whose target equals the method of the path's first element
         * counts as a recursive call.
         */
        @Override
        public boolean preSimulation(final IPathElement pathElement){
            if(pathElement instanceof MethodEntering){
                MethodEntering enter = (MethodEntering)pathElement;
                IModelMethod method = getPath().getFirstPathElement().getCfgElement().getCfg().getMethod();
                if(method.equals(enter.getTargetMethod())){
                    // a recursive function call
                    
                    // get last call with source location
                    enter = getLastEnterWithSourceLocation(getPath(), enter);
                    // A call with no location anywhere on the stack cannot be shown, so it is not
                    // recorded.
                    if (enter == null) {
                        return super.preSimulation(pathElement);
                    }
                    
                    if (_violationPath == null) {
                        // The violation path starts from the same first element as the simulated
                        // path and runs forward.
                        _violationPath = new FlowPath(getPath().getFirstPathElement(), PathDirection.FORWARD);
                    }
                    
                    // Each recorded call is appended as an entering followed by a synthetic exit
                    // for the same call, unless the path already contains this element.
                    if (!contains(_violationPath, pathElement)){
                        _violationPath.addLast(enter);
                        _violationPath.addLast(new MethodExit(enter.getMethodCall(),
                                enter.getTargetMethod()));
                    }
                }
            }
            // Always delegates, so simulation continues whether or not recursion was recorded.
            return super.preSimulation(pathElement);
        }
    }

}
