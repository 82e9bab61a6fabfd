/*
 * Static helpers over path elements: they test properties of an element's underlying CFG node,
 * pair method entering and exit markers, and decide whether a called method can be analysed.
 * MethodEntering and MethodExit are built here as mirror images carrying the same call, target
 * method and penalty.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.utils;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

public final class UPathElement {

    private UPathElement() {}

    public static boolean isThrowingException(IPathElement pathElement) {
        // True when the element declares at least one thrown type; an empty array means it does
        // not throw.
        return (pathElement.getThrownTypes().length > 0);
    }

    public static VariableVisibilityScope getElementScope(IPathElement pathElement) {
        return UControlFlowElement.getElementScope(pathElement.getCfgElement());
    }


    /**
     * This methods is for check if path element is duplicated in graph.<br>
     * If element is MethodEntering or MethodExit we don't check it.
     */
    public static boolean compareGraphElements(IPathElement pathElement1, IPathElement pathElement2) {
        // A MethodEntering paired with a MethodExit, in either order, never counts as a duplicate.
        // Any other pair, including two enterings, is compared by equals on their CFG elements.
        boolean isDuplicate = true;
        // If element is MethodEntering or MethodExit we don't check it.
        if (((pathElement1 instanceof MethodEntering) && (pathElement2 instanceof MethodExit))
            || ((pathElement1 instanceof MethodExit) && (pathElement2 instanceof MethodEntering))) {
            isDuplicate = false;
        }
        else {
            isDuplicate = pathElement1.getCfgElement().equals(pathElement2.getCfgElement());
        }
        return isDuplicate;
    }

    public static MethodEntering getMethodEntering(MethodExit methodExit) {
        // The penalty is copied so the counterpart marker weighs the same as the marker it came
        // from. getMethodExit below does the inverse.
        MethodEntering methodEntering = new MethodEntering(methodExit.getMethodCall(), methodExit.getTargetMethod());
        methodEntering.setPenalty(methodExit.getPenalty());
        return methodEntering;
    }

    public static MethodExit getMethodExit(MethodEntering methodEntering) {
        MethodExit methodExit = new MethodExit(methodEntering.getMethodCall(), methodEntering.getTargetMethod());
        methodExit.setPenalty(methodEntering.getPenalty());
        return methodExit;
    }

    public static boolean isUnmodifiable(IModelGeneralType type) {
        // True for array, pointer or primitive types, but only when the type is neither by-ref nor
        // a reference. So a by-ref int counts as modifiable.
        return (type.isArray() || type.isPointer() || type.isPrimitive()) && !type.isByRef()
            && !type.isReference();
    }

    private static final PerformanceMeter _IS_ANALYSABLE_PROFILER = UProfiler
        .getMeter("UPathFlowElement.isAnalysable");

    /**
     * Returns {@code true} if methodCall can have CFG that we can analyse it.
     */
    public static boolean isAnalysable(MethodCallPathElement methodCall,
            IMethodInfoProvider methodInfoProvider) {
        // Start and stop are paired through finally, so the shared static meter is stopped on
        // every return and on exceptions.
        _IS_ANALYSABLE_PROFILER.start();
        try {
            IModelMethod mm = methodCall.getTargetMethod();
            if (mm == null) {
                return false;
            }
            // A call is analysable only when its method info lists exactly one CFG identifier;
            // zero or several both give false, as does a call with no resolved target.
            return methodInfoProvider.getMethodInfo(mm).getCfgIdentifiers().length == 1;
        }
        finally {
            _IS_ANALYSABLE_PROFILER.stop();
        }
    }

    public static String elementToString(IPathElement pathElement) {
        return "[element: " + pathElement.toString() + ']'; //$NON-NLS-1$
    }


    public static boolean isDeclaration(IPathElement pathElement) {
        // This is the same all-bits test as UCfeFlags.testFlag, applied to the element's CFG node.
        return (pathElement.getCfgElement().getFlags() & UCfeFlags.DECLARATION) == UCfeFlags.DECLARATION;
    }


    public static IPathElement getElement(IControlFlowElement cfge) {
        // Method calls are wrapped in a fresh MethodEntering for their target. Any other element
        // must already implement IPathElement, or the cast throws ClassCastException.
        if( cfge instanceof IMethodCall ){
            IMethodCall mc = (IMethodCall)cfge;
            return new MethodEntering( mc, mc.getTargetMethod() );
        }
        return (IPathElement) cfge;
    }

}
