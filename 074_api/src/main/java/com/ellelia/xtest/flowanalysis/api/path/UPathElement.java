package com.ellelia.xtest.flowanalysis.api.path;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.api.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * This class provides useful method on IPathElement
 */
public final class UPathElement {

  private UPathElement() {}

  /**
   * Returns whether the current element is an exception write.
   * 
   * @param element element
   * @return true if the element is an exception write
   */
  public static boolean isThrowingException( IPathElement element ) {
    return element.getThrownTypes().length > 0;
  }

  /**
   * Returns best guess of related variable visibility scope.
   * 
   * @param pathElement path element being processed
   * @return best guess of related variable visibility scope
   */
  public static VariableVisibilityScope getElementScope( IPathElement pathElement ) {
    return UControlFlowElement.getElementScope( pathElement.getCfgElement() );
  }

  /**
   * Compares two nodes by equality of underlying CFE. Distinguishes method entry and method exit
   * nodes from each other.
   * 
   * @param me1 first element to be compared
   * @param me2 second element to be compared
   * @return <code>true</code> only if <code>me1</code> and <code>me2</code> refer to the same CFE
   *         and are not a method entry paired with a method exit
   */
  public static boolean compareGraphElements( IPathElement me1,
                                              IPathElement me2 ) {
    // Entry and exit share the same CFE, which is the method call, so without this check they
    // would compare equal.
    if( ( me1 instanceof MethodEntering && me2 instanceof MethodExit ) // 
        || ( me1 instanceof MethodExit && me2 instanceof MethodEntering ) ) {
      return false;
    }

    return me1.getCfgElement().equals( me2.getCfgElement() );
  }

  /**
   * Creates a <code>MethodEntering</code> element corresponding to passed <code>methodExit</code>
   * element.
   * 
   * @param methodExit exit method node
   * @return <code>MethodEntering</code> corresponding to given <code>methodExit</code> element.
   */
  public static MethodEntering getMethodEntering( MethodExit methodExit ) {
    MethodEntering methodEntering = new MethodEntering( methodExit.getMethodCall(),
                                                        methodExit.getTargetMethod() );
    // Copies the penalty so the paired entering carries the same cost as the exit.
    methodEntering.setPenalty( methodExit.getPenalty() );
    return methodEntering;
  }

  /**
   * Specifies whether the given type is unmodifiable i.e. an instance of such types is not relevant
   * for object information tracking.
   * 
   * @param type type to check
   * @return <code>true</code> if the given type is unmodifiable i.e. primitive, array or pointer
   *         and not by ref and not reference
   */
  public static boolean isUnmodifiable( IModelGeneralType type ) {
    // A by-ref or reference type can still be changed through the alias, so it is excluded even
    // when it is primitive, array or pointer.
    return ( type.isArray() || type.isPointer() || type.isPrimitive() ) // 
           && !type.isByRef() && !type.isReference();
  }

  /**
   * Checks if the method call can be analyzed.
   * 
   * @param methodCall method call to check
   * @param methodInfoProvider provider of method information
   * @return <code>true</code> if the given MethodCallPathElement can be analyzed
   */
  public static boolean isAnalysable( MethodCallPathElement methodCall,
                                      IMethodInfoProvider methodInfoProvider ) {
    _IS_ANALYSABLE_PROFILER.start();
    try {
      IModelMethod method = methodCall.getTargetMethod();
      if( method == null ) {
        return false;
      }

      // Analysable only when the target method maps to exactly one CFG; zero or several CFGs, for
      // example an ambiguous target, are rejected.
      return methodInfoProvider.getMethodInfo( method ).getCfgIdentifiers().length == 1;
    }
    finally {
      // Stops the meter on every path, including the early false return and any exception.
      _IS_ANALYSABLE_PROFILER.stop();
    }
  }

  /**
   * Returns an element contents.
   * 
   * @param element path element
   * @return string description of the given element.
   */
  public static String elementToString( IPathElement element ) {
    return "[element: " + element.toString() + ']';
  }

  /**
   * Test if this IPathElement represents a declaration.
   */
  public static boolean isDeclaration( IPathElement element ) {
    // 0x80 is the declaration flag of the control flow element
    return ( element.getCfgElement().getFlags() & UCfeFlags.DECLARATION ) == UCfeFlags.DECLARATION;
  }

  /**
   * Retrieves a "displayable" IPathElement coresponding to the given CFE.
   * 
   * @param cfe control flow element
   * @return method entering for a method call, otherwise the element itself
   */
  public static IPathElement getElement( IControlFlowElement cfe ) {
    // A method call is not shown as itself but as a new MethodEntering, so the result is not
    // identical to the argument.
    if( cfe instanceof IMethodCall ) {
      final IMethodCall methodCall = (IMethodCall)cfe;
      return new MethodEntering( methodCall, methodCall.getTargetMethod() );
    }
    // Any other CFE is assumed to be a path element itself; one that is not would throw
    // ClassCastException.
    return (IPathElement)cfe;
  }

  private static final PerformanceMeter _IS_ANALYSABLE_PROFILER = UProfiler.getMeter( "UPathFlowElement.isAnalysable" );
}
